/*
 * For public reimbursement bills only, every receiving row that carries a nonzero amount needs a
 * payee account. Rows with amount zero are skipped whatever their account holds, and each failing
 * row is named by its seq.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 对公报销单提交校验: 有收款金额的收款信息行须填写收款账户
 */
public class ReimbAccEntryForPayableValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!ErEntityTypeUtils.isPublicReimburseBill(getEntityKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("accountentry")) {
                // signum is nonzero for negative amounts too, so a row of -20 without an account
                // is flagged just like one of 20.
                if (row.getBigDecimal("receiveamount").signum() != 0 && StringUtils.isEmpty(row.getString("payeraccount"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("收款信息第%s行请填写收款账户。",
                            "ReimbAccEntryForPayableValidator_0", "fi-er-opplugin", row.getInt("seq")));
                }
            }
        }
    }
}
