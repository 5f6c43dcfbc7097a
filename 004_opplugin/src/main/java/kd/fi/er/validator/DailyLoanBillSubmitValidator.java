/*
 * Blocks submission of a daily apply bill marked as advance when it has no receiving-account rows,
 * adding one error per such bill. Other entity types are not checked.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 日常费用申请单提交校验: 预借款的申请单须填写收款信息
 */
public class DailyLoanBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!ErEntityTypeUtils.isDailyApplyBill(getEntityKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A bill not marked advance passes even with no rows. Errors are added per bill, so
            // the remaining bills are still checked.
            if (bill.getBoolean("isadvance") && bill.getDynamicObjectCollection("accountentry").isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("预借款的申请单请填写收款信息。",
                        "DailyLoanBillSubmitValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
