/*
 * Undoes a manual repayment on loan bills. A validator rejects any bill that is not flagged as
 * manually repaid. Before the transaction, each accepted bill goes back to status G, and its
 * repaid amounts are copied into the balance fields, on the header and on every expense entry row,
 * and then set to zero.
 */
package kd.fi.er.opplugin.daily;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

public class ErLoanBillManualRepayRollback extends AbstractOperationServicePlugIn {
    /**
     * Lists the header and entry fields that the rollback reads or writes, including the
     * manual-repay flag that the validator checks.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("billstatus");
        fieldKeys.add("balanceamount");
        fieldKeys.add("returnedamount");

        fieldKeys.add("appliedreimburseamount");
        fieldKeys.add("approveamount");

        fieldKeys.add("ismanualrepay");//手工还款

        fieldKeys.add("expeapproveamount");
        fieldKeys.add("expeapprovecurramount");
        fieldKeys.add("orgiexpebalanceamount");
        fieldKeys.add("expebalanceamount");
        fieldKeys.add("expehasreimamount");
        fieldKeys.add("expeorihasreimamount");
        fieldKeys.add("expusedamount");
        fieldKeys.add("exporiusedamount");
        fieldKeys.add("experepayamount");
        fieldKeys.add("expeorirepayamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Adds an error for each bill whose ismanualrepay flag is false, so only bills
                // with the flag set reach the rollback below.
                ExtendedDataEntity[] billEntities = this.getDataEntities();
                for (ExtendedDataEntity billEntity : billEntities) {
                    DynamicObject bill = billEntity.getDataEntity();
                    boolean isManualRepay = bill.getBoolean("ismanualrepay");// 是否手工还款
                    if (!isManualRepay) {
                        this.addErrorMessage(billEntity,
                                ResManager.loadKDString("不是手动还款的单据, 无需取消还款。", "ErLoanBillManualRepayRollback_0", "fi-er-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for(DynamicObject loanBill : e.getDataEntities()){
            // The repaid amount is read here because it is zeroed below. The balance is set to
            // that value rather than having it added, so returnedamount 1000 gives balanceamount
            // 1000 and returnedamount 0.
            BigDecimal headRepayed = loanBill.getBigDecimal("returnedamount");

            loanBill.set("billstatus","G");
            // Clearing the flag means that a second rollback on the same bill fails the validator.
            loanBill.set("ismanualrepay",Boolean.FALSE);
            loanBill.set("balanceamount",headRepayed);
            loanBill.set("returnedamount",BigDecimal.ZERO);

            DynamicObjectCollection loanDetailEntry = loanBill.getDynamicObjectCollection("expenseentryentity");
            for(DynamicObject loanDetail : loanDetailEntry){
                // Both the local and the original-currency repay amounts are read first, because
                // each is reset to zero once it has been copied into its matching balance field.
                BigDecimal detailRepayAmount = loanDetail.getBigDecimal("experepayamount");
                BigDecimal detailOriRepayAmount = loanDetail.getBigDecimal("expeorirepayamount");

                loanDetail.set("expebalanceamount",detailRepayAmount);
                loanDetail.set("orgiexpebalanceamount",detailOriRepayAmount);

                loanDetail.set("experepayamount",BigDecimal.ZERO);
                loanDetail.set("expeorirepayamount",BigDecimal.ZERO);

            }
        }
    }
}
