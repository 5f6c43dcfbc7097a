/*
 * Tests the loan bill list's stop-payment and unaudit buttons. setUp loads four loan bills and two
 * pay bills whose entries point back at loan bills 3 and 1, then opens the list. Bill 1 is audited
 * ("E") with one expense row, bill 2 has status "A", bill 3 has status "F", and bill 4 is "E" and
 * already stopped. Each test selects rows, clicks an item, and reads the notices, the shown forms
 * and the operations run.
 */
package kd.fi.er.formplugin.daily.web.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

public class ErLoanBaseBillListTest {
    private ListView list;

    @Before
    public void setUp() {
        Store.clear();
        // Pay bill 30 has status "B" and points at bill 3; pay bill 40 has status "D" and points
        // at bill 1. In the tests, bill 1 can be stopped while bill 3 is refused for its
        // downstream pay bill.
        Store.loadJson("{\"er_dailyloanbill\": ["
                + "{\"id\": 1, \"billstatus\": \"E\", \"expenseentryentity\": [{\"id\": 11, \"expeapproveamount\": 600}]},"
                + "{\"id\": 2, \"billstatus\": \"A\"},"
                + "{\"id\": 3, \"billstatus\": \"F\"},"
                + "{\"id\": 4, \"billstatus\": \"E\", \"isstopreim\": true}],"
                + " \"cas_paybill\": [{\"id\": 30, \"billstatus\": \"B\", \"entry\": [{\"id\": 31, \"e_sourcebillid\": 3}]},"
                + " {\"id\": 40, \"billstatus\": \"D\", \"entry\": [{\"id\": 41, \"e_sourcebillid\": 1}]}]}");
        list = ListView.open("er_dailyloanbill");
    }

    @Test
    public void stopPaymentOpensTheStopFormAndRefreshesOnClose() {
        // Bill 1 passes every check: one row, status "E", and its downstream pay bill is in status
        // "D".
        list.select(1L);
        list.itemClick("bar_stopreim");

        assertTrue(list.notifications.isEmpty());
        BillShowParameter parameter = (BillShowParameter) list.shownForms.get(0);
        FormView stopForm = FormView.open(parameter);
        assertEquals("er_dailyloanbill_stop", parameter.getFormId());
        assertEquals(1L, parameter.getPkId());
        assertEquals(Boolean.TRUE, stopForm.getModel().getValue("isstopreim"));
        // The stop form's first client call targets its expense entry grid.
        assertEquals("expenseentryentity", stopForm.clientCalls.get(0)[0]);

        stopForm.close();
        // Closing the stop form runs stopreim and then refresh on the list, in that order.
        assertEquals(Arrays.asList("stopreim", "refresh"), list.operations);
    }

    @Test
    public void stopPaymentIsRefusedForBatchWrongStatusAndBillsPaidDownstream() {
        // Three refusals follow in this order: two rows selected, bill 2 in status "A", and bill 3
        // with a pay bill still in progress downstream.
        list.select(1L, 3L);
        list.itemClick("bar_stopreim");
        list.select(2L);
        list.itemClick("bar_stopreim");
        list.select(3L);
        list.itemClick("bar_stopreim");

        assertEquals(Arrays.asList("\"止付\"不支持批量操作。", "只有\"审核通过\"或\"等待付款\"的单据允许止付。",
                "当前单据具有下游在途\"代发单\"或\"付款单\"，不允许止付。"), list.notifications);
        assertTrue(list.shownForms.isEmpty());
    }

    @Test
    public void unauditOfStoppedBillIsBlocked() {
        list.select(4L);
        list.itemClick("bar_unaudit");
        // the stopped bill is not the first selected row
        list.select(1L, 4L);
        list.itemClick("bar_unaudit");
        list.select(1L);
        list.itemClick("bar_unaudit");

        // Both attempts that include bill 4 are refused, so unaudit runs only once, for bill 1
        // alone.
        assertEquals(Arrays.asList("止付单不允许反审核。", "止付单不允许反审核。"), list.notifications);
        assertEquals(Collections.singletonList("unaudit"), list.operations);
        // Unaudit moved bill 1 from "E" to "A" in the store, while stopped bill 4 stayed "E".
        assertEquals("A", Store.record(list.getModel().getDataEntity().getDynamicObjectType(), 1L).getString("billstatus"));
        assertEquals("E", Store.record(list.getModel().getDataEntity().getDynamicObjectType(), 4L).getString("billstatus"));
    }
}
