/*
 * Drives DailyLoanBillWriteBackService against two stored loan bills, each call standing for
 * payment bill 900 with one row amount. Bill 1 (500 unpaid, over rows of 300 and 200) is paid row
 * by row and then partly cancelled. Bill 2 is fully paid and has a bill-tracker link to a
 * repayment bill, and a refund on it must be refused.
 */
package kd.fi.er.mservice.botp.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;

public class DailyLoanBillWriteBackServiceTest {
    @Before
    public void loadBills() {
        // Writes persist in the Store, so each test starts again from the same two bills.
        Store.clear();
        Store.loadJson("{\"er_dailyloanbill\": ["
                + "{\"id\": 1, \"billstatus\": \"E\", \"approveamount\": 500, \"notpayamount\": 500,"
                + " \"accountentry\": [{\"id\": 11, \"receiveamount\": 300}, {\"id\": 12, \"receiveamount\": 200}]},"
                + "{\"id\": 2, \"billstatus\": \"G\", \"approveamount\": 100, \"payamount\": 100, \"balanceamount\": 100,"
                + " \"accountentry\": [{\"id\": 21, \"receiveamount\": 100, \"payedamount\": 100}]}],"
                + "\"botp_billtracker\": [{\"sourceentity\": \"er_dailyloanbill\", \"sourceid\": 2, \"targetentity\": \"er_repaymentbill\", \"targetid\": 30}]}");
    }

    /** 出纳付款单 900 按收款信息分录反写借款单 */
    private static Map<String, String> writeBack(long billPk, CasWriteBackOperateEnum operate, long rowPk, int amount) {
        // Keys are Long to match the loaded pks. A new service per call means no errors carry over
        // from an earlier call.
        Map<String, Object> info = new HashMap<>();
        info.put("operate", operate.getValue());
        info.put("entryamount", Map.of(rowPk, BigDecimal.valueOf(amount)));
        return new DailyLoanBillWriteBackService().writeBack("er_dailyloanbill", Map.of(billPk, info), 900L);
    }

    /**
     * Amounts are compared with compareTo, so scale does not matter; the paid balance is expected
     * to track the paid amount.
     */
    private static void assertBill(long pk, String status, long payamount, long notpayamount) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "er_dailyloanbill");
        assertEquals(status, bill.getString("billstatus"));
        assertEquals(0, BigDecimal.valueOf(payamount).compareTo(bill.getBigDecimal("payamount")));
        assertEquals(0, BigDecimal.valueOf(payamount).compareTo(bill.getBigDecimal("balanceamount")));
        assertEquals(0, BigDecimal.valueOf(notpayamount).compareTo(bill.getBigDecimal("notpayamount")));
    }

    @Test
    public void paysRowByRowAndCancelsPay() {
        // Each pay returns no errors. 300 on row 11 leaves 200 unpaid, so F; another 200 on row 12
        // reaches 0, so G.
        assertTrue(writeBack(1L, CasWriteBackOperateEnum.PAY, 11L, 300).isEmpty());
        assertBill(1L, "F", 300, 200);

        assertTrue(writeBack(1L, CasWriteBackOperateEnum.PAY, 12L, 200).isEmpty());
        assertBill(1L, "G", 500, 0);

        // Cancelling row 12's 200 reverses it, back to 300 paid, 200 unpaid and F.
        assertTrue(writeBack(1L, CasWriteBackOperateEnum.CANCELPAY, 12L, 200).isEmpty());
        assertBill(1L, "F", 300, 200);
    }

    @Test
    public void refusesRefundOnceLoanIsRepaid() {
        // The refusal comes back keyed by the payment bill id as a string.
        Map<String, String> errors = writeBack(2L, CasWriteBackOperateEnum.REFUND, 21L, 100);

        assertEquals(Map.of("900", "该笔付款关联的借款单已发生报销或还款业务，不允许取消付款或退票"), errors);
        // The refused bill keeps its status and amounts because it was skipped rather than saved.
        assertBill(2L, "G", 100, 0);
    }
}
