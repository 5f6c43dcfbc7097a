/*
 * Drives ErCheckingpaybillWriteBackService on one checking pay bill of 1000. Plane checking bills
 * 21 and 22 point at this pay bill, while 23 points elsewhere. The info map carries only the
 * operation, and the amounts expected below match the stored cashier payment bills: 900 pays 1000,
 * 901 pays 1000 with 400 refunded, and 902 has the whole 1000 refunded.
 */
package kd.fi.er.mservice.botp.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;

public class ErCheckingpaybillWriteBackServiceTest {
    @Before
    public void loadBills() {
        // Each test starts from the same stored bills, since write-backs persist in the Store.
        Store.clear();
        Store.loadJson("{\"er_checkingpaybill\": [{\"id\": 1, \"billstatus\": \"E\", \"totalamount_head\": 1000, \"orderformid\": \"er_planecheckingbill\"}],"
                + "\"er_planecheckingbill\": [{\"id\": 21, \"paybillid\": 1}, {\"id\": 22, \"paybillid\": 1}, {\"id\": 23, \"paybillid\": 2}],"
                + "\"cas_paybill\": [{\"id\": 900, \"actpayamt\": 1000, \"entry\": [{\"e_sourcebillid\": 1, \"e_actamt\": 1000}]},"
                + "{\"id\": 901, \"actpayamt\": 1000, \"entry\": [{\"e_sourcebillid\": 1, \"e_actamt\": 1000, \"e_refundamt\": 400}]},"
                + "{\"id\": 902, \"actpayamt\": 1000, \"entry\": [{\"e_sourcebillid\": 1, \"e_actamt\": 1000, \"e_refundamt\": 1000}]}]}");
    }

    private static DynamicObject writeBack(CasWriteBackOperateEnum operate, long payBillPk) {
        // Returns the bill as stored after the call, not an in-memory object.
        new ErCheckingpaybillWriteBackService().writeBack("er_checkingpaybill", Map.of(1L, Map.of("operate", operate.getValue())), payBillPk);
        return BusinessDataServiceHelper.loadSingle(1L, "er_checkingpaybill");
    }

    /**
     * Null means no write-back has set a pay status on that checking bill.
     */
    private static String payStatus(long checkingBillPk) {
        return BusinessDataServiceHelper.loadSingle(checkingBillPk, "er_planecheckingbill").getString("paybillstatus");
    }

    @Test
    public void payAndCancelPayMarkTheCheckingBills() {
        // Paying in full gives G with 1000 paid, and marks only the checking bills tied to this
        // pay bill.
        DynamicObject bill = writeBack(CasWriteBackOperateEnum.PAY, 900L);
        assertEquals("G", bill.getString("billstatus"));
        assertEquals(0, new BigDecimal(1000).compareTo(bill.getBigDecimal("payamount")));
        assertEquals("1", payStatus(21L));
        assertEquals("1", payStatus(22L));
        // Checking bill 23 belongs to another pay bill, so it stays untouched.
        assertNull(payStatus(23L));

        // Cancelling the same payment returns the bill to F with nothing paid and sets the mark
        // back to "0".
        bill = writeBack(CasWriteBackOperateEnum.CANCELPAY, 900L);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("payamount")));
        assertEquals("0", payStatus(21L));
    }

    @Test
    public void refundWritesBackTheNetAmount() {
        // A refund of 400 out of 1000 leaves 1000 − 400 = 600 as both the paid amount and the
        // write-back amount, so the bill is F.
        DynamicObject bill = writeBack(CasWriteBackOperateEnum.REFUND, 901L);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals(0, new BigDecimal(600).compareTo(bill.getBigDecimal("payamount")));
        assertEquals(0, new BigDecimal(600).compareTo(bill.getBigDecimal("paybillwriteback")));

        // On the same bill, a refund of the whole 1000 nets to zero, and the expected status is E
        // rather than F.
        assertEquals("E", writeBack(CasWriteBackOperateEnum.REFUND, 902L).getString("billstatus"));
    }
}
