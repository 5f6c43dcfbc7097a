/*
 * Checks cancelmanualrepay on daily loan bills: a manually repaid bill goes to status G with its
 * repaid amounts moved back into balances, and a bill not marked manual is refused and left
 * unchanged.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ErLoanBillManualRepayRollbackTest {
    @Test
    public void cancelsManualRepaymentAndRefusesOtherBills() {
        Store.clear();
        Store.loadJson("{\"er_dailyloanbill\": ["
                + "{\"id\": 1, \"billstatus\": \"E\", \"ismanualrepay\": true, \"returnedamount\": 300, \"balanceamount\": 0,"
                + " \"expenseentryentity\": [{\"id\": 11, \"experepayamount\": 300, \"expeorirepayamount\": 50}]},"
                + "{\"id\": 2, \"billstatus\": \"E\", \"ismanualrepay\": false, \"returnedamount\": 100}]}");

        // Bill 1 was repaid 300 manually and has a zero balance.
        OperationResult result = OperationServiceHelper.executeOperate("cancelmanualrepay", "er_dailyloanbill", new Object[]{1L}, OperateOption.create());

        assertTrue(result.toString(), result.isSuccess());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "er_dailyloanbill");
        assertEquals("G", bill.getString("billstatus"));
        assertFalse(bill.getBoolean("ismanualrepay"));
        // The returned 300 becomes the balance again, and returnedamount drops to zero.
        assertEquals(0, bill.getBigDecimal("balanceamount").compareTo(new BigDecimal(300)));
        assertEquals(0, bill.getBigDecimal("returnedamount").signum());
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").get(0);
        // On the row, experepayamount 300 moves to expebalanceamount and expeorirepayamount 50 to
        // orgiexpebalanceamount, then the repay amount is zeroed.
        assertEquals(0, row.getBigDecimal("expebalanceamount").compareTo(new BigDecimal(300)));
        assertEquals(0, row.getBigDecimal("orgiexpebalanceamount").compareTo(new BigDecimal(50)));
        assertEquals(0, row.getBigDecimal("experepayamount").signum());

        // Bill 2 has ismanualrepay false, so the same operation must fail with a message and keep
        // status E.
        result = OperationServiceHelper.executeOperate("cancelmanualrepay", "er_dailyloanbill", new Object[]{2L}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals("不是手动还款的单据, 无需取消还款。", result.getMessage());
        assertEquals("E", BusinessDataServiceHelper.loadSingle(2L, "er_dailyloanbill").getString("billstatus"));
    }
}
