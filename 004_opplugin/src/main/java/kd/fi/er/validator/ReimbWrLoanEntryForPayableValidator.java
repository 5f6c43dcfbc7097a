/*
 * For public reimbursement bills, checks that the loan amount written off is not above the total
 * AmountUtils derives from the expense rows' currexpenseamount. The check runs per bill, and an
 * equal amount passes.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 对公报销单提交校验: 冲销借款总金额不能大于费用明细报销金额(本位币)合计
 */
public class ReimbWrLoanEntryForPayableValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!ErEntityTypeUtils.isPublicReimburseBill(getEntityKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            BigDecimal reimAmount = AmountUtils.getEntryAmount(bill.getDynamicObjectCollection("expenseentryentity"), "currexpenseamount");
            // In the tests, a write-off of 150 against one expense row of 120 fails, while 100
            // against 100 passes.
            if (bill.getBigDecimal("writeoffmoney").compareTo(reimAmount) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("冲销借款金额不能大于报销金额。",
                        "ReimbWrLoanEntryForPayableValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
