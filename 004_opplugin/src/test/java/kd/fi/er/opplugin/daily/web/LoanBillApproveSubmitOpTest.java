/*
 * Tests the approveandsubmit operation on loan bills: it applies the receiving-total check and
 * sets each expense row's unpaid amount.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class LoanBillApproveSubmitOpTest {
    @Test
    public void approveSubmitChecksReceivingRowsAndSetsNonPayAmounts() {
        Store.clear();
        // Bill 1 receives 300 + 200 = 500, matching its approved 500; bill 2 receives 300 against
        // 500.
        Store.loadJson("{\"er_dailyloanbill\": [{\"id\": 1, \"approveamount\": 500,"
                + " \"expenseentryentity\": [{\"wbsrcbillid\": 70, \"expeapprovecurramount\": 300}, {\"expeapprovecurramount\": 200, \"expnonpayamount\": 9}],"
                + " \"accountentry\": [{\"receiveamount\": 300}, {\"receiveamount\": 200}]},"
                + "{\"id\": 2, \"approveamount\": 500, \"accountentry\": [{\"receiveamount\": 300}]}]}");

        OperationResult result = OperationServiceHelper.executeOperate("approveandsubmit", "er_dailyloanbill", new Object[]{1L}, OperateOption.create());

        assertTrue(result.toString(), result.isSuccess());
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(1L, "er_dailyloanbill").getDynamicObjectCollection("expenseentryentity");
        // The row linked to source 70 gets its approved 300 as unpaid amount, while the row
        // without wbsrcbillid ends at zero although it started at 9.
        assertEquals(0, rows.get(0).getBigDecimal("expnonpayamount").compareTo(new BigDecimal(300)));
        assertEquals(0, rows.get(1).getBigDecimal("expnonpayamount").signum());

        result = OperationServiceHelper.executeOperate("approveandsubmit", "er_dailyloanbill", new Object[]{2L}, OperateOption.create());

        assertFalse(result.isSuccess());
        // The same message as in LoanBillSubmitValidator, raised because 300 differs from 500.
        assertEquals("收款信息分录累计金额不等于核定金额。", result.getMessage());
    }
}
