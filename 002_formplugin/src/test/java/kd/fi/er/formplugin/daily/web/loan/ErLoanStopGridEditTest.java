/*
 * Tests the loan stop form. Opened with the isstopreim flag, it unlocks the description and two
 * amount columns and refuses any approved amount above the stored one. openStopForm loads one
 * audited loan bill with an expense row of 600 and an account row of 600. It then opens
 * er_dailyloanbill_stop for that bill with the given flag as a custom parameter.
 */
package kd.fi.er.formplugin.daily.web.loan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Store;

public class ErLoanStopGridEditTest {
    private static FormView openStopForm(Object isStopReim) {
        Store.clear();
        Store.loadJson("{\"er_dailyloanbill\": [{\"id\": 1, \"billstatus\": \"E\","
                + " \"expenseentryentity\": [{\"id\": 11, \"expeapproveamount\": 600}],"
                + " \"accountentry\": [{\"id\": 21, \"orireceiveamount\": 600}]}]}");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_dailyloanbill_stop");
        parameter.setPkId(1L);
        // Passing null leaves the flag unset, which is the case the second test covers.
        parameter.setCustomParam("isstopreim", isStopReim);
        return FormView.open(parameter);
    }

    @Test
    public void stopFormUnlocksAmountsThatMayOnlyBeLowered() {
        FormView view = openStopForm(true);

        assertEquals("description", view.controlUpdates.get(0)[0]);
        // The update sets property "l" to 0 on description, and the same property is sent as
        // setColProp for the approved amount and receive amount columns.
        assertEquals(Collections.singletonMap("l", 0), view.controlUpdates.get(0)[1]);
        assertArrayEquals(new Object[]{"expenseentryentity", "setColProp", new Object[]{"expeapproveamount", "l", 0}}, view.clientCalls.get(0));
        assertArrayEquals(new Object[]{"accountentry", "setColProp", new Object[]{"orireceiveamount", "l", 0}}, view.clientCalls.get(1));

        // 500 is below the original 600 and is kept. 700 is above 600, so it is refused with a
        // notice and the value stays 500.
        view.getModel().setValue("expeapproveamount", 500, 0);
        view.getModel().setValue("expeapproveamount", 700, 0);

        assertEquals(0, new BigDecimal(500).compareTo((BigDecimal) view.getModel().getValue("expeapproveamount", 0)));
        assertEquals(Collections.singletonList("止付核定金额不能大于原核定金额。"), view.notifications);

        // 550 is accepted even though it is above the current 500, because the limit is the
        // original 600, not the last value entered.
        view.getModel().setValue("expeapproveamount", 550, 0);
        assertEquals(0, new BigDecimal(550).compareTo((BigDecimal) view.getModel().getValue("expeapproveamount", 0)));
    }

    @Test
    public void withoutStopFlagNothingIsUnlockedOrLimited() {
        FormView view = openStopForm(null);

        // Without the flag, 900 is accepted even though it exceeds 600.
        view.getModel().setValue("expeapproveamount", 900, 0);

        assertTrue(view.controlUpdates.isEmpty() && view.clientCalls.isEmpty() && view.notifications.isEmpty());
        assertEquals(0, new BigDecimal(900).compareTo((BigDecimal) view.getModel().getValue("expeapproveamount", 0)));
    }
}
