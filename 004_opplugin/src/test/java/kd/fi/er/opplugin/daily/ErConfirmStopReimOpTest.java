/*
 * Tests the confirmstopreim operation on loan and prepayment bills seeded before each test. Bill 1
 * is a fully paid loan, bill 2 has more paid than approved, bill 3 receives less than approved,
 * bill 4 has no receiving rows, and prepay 5 is unpaid with 200 open on its row.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ErConfirmStopReimOpTest {
    @Before
    public void loadBills() {
        // Reseeding before every test keeps status changes of one test out of the others.
        Store.clear();
        Store.loadJson("{\"er_dailyloanbill\": ["
                + "{\"id\": 1, \"billstatus\": \"F\", \"approveamount\": 500, \"payamount\": 500, \"accountentry\": [{\"receiveamount\": 500}]},"
                + "{\"id\": 2, \"billstatus\": \"F\", \"approveamount\": 500, \"payamount\": 600, \"accountentry\": [{\"receiveamount\": 500}]},"
                + "{\"id\": 3, \"billstatus\": \"F\", \"approveamount\": 500, \"accountentry\": [{\"receiveamount\": 400}]},"
                + "{\"id\": 4, \"billstatus\": \"F\", \"approveamount\": 300}],"
                + "\"er_prepaybill\": [{\"id\": 5, \"billstatus\": \"E\", \"approveamount\": 0,"
                + " \"expenseentryentity\": [{\"wbsrcbillid\": 70, \"expeapprovecurramount\": 0, \"expnonpayamount\": 200}]}]}");
    }

    private static OperationResult confirmStop(String entity, Object... pks) {
        return OperationServiceHelper.executeOperate("confirmstopreim", entity, pks, OperateOption.create());
    }

    private static String status(String entity, long pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity).getString("billstatus");
    }

    @Test
    public void stopsPaidLoanAndUnpaidPrepay() {
        assertTrue(confirmStop("er_dailyloanbill", 1L).isSuccess());
        assertEquals("G", status("er_dailyloanbill", 1L));

        assertTrue(confirmStop("er_prepaybill", 5L).isSuccess());
        assertEquals("I", status("er_prepaybill", 5L));
        // Stopping the prepay clears the row's unpaid amount from 200 to zero.
        assertEquals(BigDecimal.ZERO, BusinessDataServiceHelper.loadSingle(5L, "er_prepaybill")
                .getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("expnonpayamount"));
    }

    @Test
    public void refusesApprovedBelowPaid() {
        OperationResult result = confirmStop("er_dailyloanbill", 2L);

        assertFalse(result.isSuccess());
        // An approved 500 below a paid 600 is refused, and the status stays F.
        assertEquals("核定金额不允许小于已付金额。", result.getMessage());
        assertEquals("F", status("er_dailyloanbill", 2L));
    }

    @Test
    public void checksReceivingRowsOfEveryBill() {
        OperationResult result = confirmStop("er_dailyloanbill", 3L, 4L, 1L);

        assertFalse(result.isSuccess());
        // Bills 3 and 4 both fail and the second error belongs to bill 4, so every bill of the
        // batch is checked and errors keep the order of the keys passed.
        assertEquals(2, result.getValidateResult().getAllErrorInfo().size());
        assertEquals(4L, result.getValidateResult().getAllErrorInfo().get(1).getPkValue());
        // Bill 1 would pass on its own but is not stopped, because the batch as a whole failed.
        assertEquals("F", status("er_dailyloanbill", 1L));
    }
}
