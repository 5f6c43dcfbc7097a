/*
 * Blocks submit of a prepayment bill when a contract detail row writes off more than that row may
 * still be linked to the contract. Each offending row adds its own message naming the row's seq,
 * so one bill can collect several errors.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 预付单提交校验: 合同明细的本次核销金额不能大于合同可关联金额
 */
public class PrepayBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!ErEntityTypeUtils.isPrePayBill(getEntityKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("contractentry")) {
                // Only strictly greater fails: 80 against 80 passes, 90 against 80 fails.
                if (row.getBigDecimal("contractcurrwriteoff").compareTo(row.getBigDecimal("concurrcanloanamount")) > 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("合同明细第%s行核销金额不能大于合同可关联金额。",
                            "PrepayBillSubmitValidator_0", "fi-er-opplugin", row.getInt("seq")));
                }
            }
        }
    }
}
