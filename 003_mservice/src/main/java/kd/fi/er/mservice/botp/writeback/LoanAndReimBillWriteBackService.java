/*
 * Writes a payment back onto the receiving-account rows of a loan or reimbursement bill. writeBack
 * reads the per-row amounts from the info map and adds each one to its row's paid amount, negated
 * for cancel-pay and refund. It passes their signed sum to writeBackBillAmount to move the header
 * paid and unpaid amounts, then sets the status from what remains unpaid. Because it always
 * returns true, the base class saves every bill it reaches.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;

/**
 * 出纳集成借款单、报销单反写服务基类：按付款单分录金额反写收款信息分录的已付金额
 */
public abstract class LoanAndReimBillWriteBackService extends AbstractWriteBackServcie {

    /**
     * tarBillEntryInfo：operate 操作，entryamount 付款金额（key:收款信息分录id）
     */
    @Override
    protected boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId) {
        Map<String, Object> info = (Map<String, Object>) tarBillEntryInfo;
        Object operate = info.get("operate");
        // 取消付款、退票冲回已付金额
        boolean back = CasWriteBackOperateEnum.CANCELPAY.getValue().equals(operate) || CasWriteBackOperateEnum.REFUND.getValue().equals(operate);
        // entryamount is keyed by accountentry row pk; a row whose pk is absent keeps its paid
        // amount and adds nothing to the sum.
        Map<Object, BigDecimal> entryAmount = (Map<Object, BigDecimal>) info.get("entryamount");
        DynamicObjectCollection collection = sourceBill.getDynamicObjectCollection("accountentry");
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : collection) {
            BigDecimal rowAmount = entryAmount.get(row.getPkValue());
            if (rowAmount != null) {
                // Example: paying 300 on a row adds +300, and cancelling the same 300 later adds
                // −300, which undoes it.
                rowAmount = back ? rowAmount.negate() : rowAmount;
                row.set("payedamount", row.getBigDecimal("payedamount").add(rowAmount));
                amount = amount.add(rowAmount);
            }
        }
        // The header moves by the sum over all matched rows, in one step.
        writeBackBillAmount(sourceBill, amount, collection);
        // 已全部付款为 G，否则为 F
        sourceBill.set("billstatus", sourceBill.getBigDecimal("notpayamount").signum() > 0 ? "F" : "G");
        return true;
    }

    /**
     * 反写单据已付、未付金额
     */
    public void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount, DynamicObjectCollection collection) {
        // amount is signed, so a cancel-pay raises the unpaid amount back up and lowers the paid
        // amount.
        sourceBill.set("payamount", sourceBill.getBigDecimal("payamount").add(amount));
        sourceBill.set("notpayamount", sourceBill.getBigDecimal("notpayamount").subtract(amount));
    }

    /**
     * 收款信息分录合计的已付金额 payedamount 和未付金额 notpayamount
     */
    protected Map<String, BigDecimal> getTotalPayedAndNotPayAmount(DynamicObjectCollection collection) {
        BigDecimal payedAmount = BigDecimal.ZERO;
        BigDecimal notPayAmount = BigDecimal.ZERO;
        // Each row contributes its paid amount and its received-minus-paid remainder; e.g. rows
        // (received 300, paid 300) and (received 200, paid 0) give 300 paid and 200 unpaid.
        for (DynamicObject row : collection) {
            payedAmount = payedAmount.add(row.getBigDecimal("payedamount"));
            notPayAmount = notPayAmount.add(row.getBigDecimal("receiveamount").subtract(row.getBigDecimal("payedamount")));
        }
        Map<String, BigDecimal> result = new HashMap<>();
        result.put("payedamount", payedAmount);
        result.put("notpayamount", notPayAmount);
        return result;
    }

    @Override
    public String getSelectFileds() {
        // Covers every field that writeBack and the total helper read or set; a subclass that
        // touches more fields must extend this list.
        return "id,billstatus,payamount,notpayamount,accountentry.receiveamount,accountentry.payedamount";
    }
}
