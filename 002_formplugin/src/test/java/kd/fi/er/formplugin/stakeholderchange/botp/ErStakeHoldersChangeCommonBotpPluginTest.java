/*
 * Pushes a daily reimbursement bill to a stakeholder change bill and checks the result. One bill
 * is seeded in the store, selected in the list and pushed with the list button. The primary key of
 * the form that the push opens is the target id. The test then checks that the tracker links the
 * source bill to exactly that target. It also checks that the first change row copies the source
 * number, type and id, and holds the applier and stakeholders both as before text and as after
 * references.
 */
package kd.fi.er.formplugin.stakeholderchange.botp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class ErStakeHoldersChangeCommonBotpPluginTest {
    @Test
    public void pushFillsTheChangeRowsFromTheSourceBill() {
        Store.clear();
        // Users 10 and 11 exist so that applier 11 and stakeholders 10 and 11 can be turned into
        // names for the before columns of the change row.
        Store.loadJson("{\"bos_user\": [{\"id\": 10, \"name\": \"Wang\"}, {\"id\": 11, \"name\": \"Li\"}],"
                + "\"er_dailyreimbursebill\": [{\"id\": 1, \"billno\": \"BX-1\", \"billstatus\": \"E\", \"applier\": 11,"
                + " \"description\": \"trip\", \"bizdate\": \"2026-03-01\", \"projectower\": [10, 11]}]}");
        ListView list = ListView.open("er_dailyreimbursebill");
        list.select(1L);
        list.itemClick("bar_pushstakeholders");

        // The target id is read from the first form the list shows, so the push must open the
        // change bill before any other form.
        Object targetId = ((BillShowParameter) list.shownForms.get(0)).getPkId();
        // The tracker result must be a map with one key, the change bill type, mapped to a set
        // holding only the pushed target id.
        assertEquals(Collections.singletonMap("er_stakeholderchangebill", new HashSet<>(Collections.singletonList(targetId))),
                BFTrackerServiceHelper.findTargetBills("er_dailyreimbursebill", new Long[]{1L}));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(targetId, "er_stakeholderchangebill")
                .getDynamicObjectCollection("changeentryentity").get(0);
        assertEquals("BX-1", row.getString("oribillno"));
        assertEquals("er_dailyreimbursebill", row.getString("oribilltype"));
        assertEquals(1L, row.getLong("oribillid"));
        assertEquals("Li", row.getString("applierbefore"));
        assertEquals(11L, row.get("applierafter_id"));
        // Before text joins the stakeholder names with a semicolon in the order of the source ids,
        // 10 then 11, while the after collection keeps the ids themselves in that same order.
        assertEquals("Wang;Li", row.getString("stakeholderbefore"));
        assertEquals(Arrays.asList(10L, 11L), row.getDynamicObjectCollection("stakeholderafter").stream()
                .map(owner -> owner.get("fbasedataid_id")).collect(Collectors.toList()));
    }
}
