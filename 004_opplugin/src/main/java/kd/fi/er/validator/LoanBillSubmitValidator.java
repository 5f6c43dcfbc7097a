/*
 * Rejects a daily loan bill on submit when the amount AmountUtils derives from the receiveamount
 * of its receiving rows differs from the bill's approved amount; in the tests that amount is their
 * sum, so 300 + 200 matches 500. Other entity types return at once, and each bill of the batch
 * gets its own error.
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
 * 借款单提交校验: 收款信息分录累计收款金额须等于核定金额
 */
public class LoanBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!ErEntityTypeUtils.isDailyLoanBill(getEntityKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            BigDecimal receiveAmount = AmountUtils.getEntryAmount(bill.getDynamicObjectCollection("accountentry"), "receiveamount");
            // compareTo ignores scale, so 500 and 500.00 are equal; any difference, above or
            // below, fails.
            if (bill.getBigDecimal("approveamount").compareTo(receiveAmount) != 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("收款信息分录累计金额不等于核定金额。",
                        "LoanBillSubmitValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
