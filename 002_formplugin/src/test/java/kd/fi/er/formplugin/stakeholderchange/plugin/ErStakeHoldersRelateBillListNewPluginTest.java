/*
 * Drives the picker that lists a user's reimbursement bills and writes the chosen ones into a
 * stakeholder change bill. A change bill is opened with one empty change row. The picker is then
 * shown from it with custom params: the bill type, the current user, bill numbers already used,
 * the row to fill and an update flag. The test checks which bills are listed, selects two and
 * confirms. The first pick should fill the existing row and the second should append a row. A
 * second picker closed with cancel must leave the rows untouched.
 */
package kd.fi.er.formplugin.stakeholderchange.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Store;

public class ErStakeHoldersRelateBillListNewPluginTest {
    @Test
    public void pickerListsTheUsersBillsAndFillsTheChangeRows() {
        Store.clear();
        // Of the five bills, only 1 and 2 are expected in the picker. Bill 5 is already named in
        // billNos, and bills 3 and 4 are left out by the picker's own filter. Bill 2 is listed
        // although user 11 created it and applied for it, because user 10 is among its
        // stakeholders.
        Store.loadJson("{\"bos_user\": [{\"id\": 10, \"name\": \"Wang\"}, {\"id\": 11, \"name\": \"Li\"}],"
                + "\"er_dailyreimbursebill\": ["
                + "{\"id\": 1, \"billno\": \"BX-1\", \"billstatus\": \"E\", \"creator\": 10, \"applier\": 10, \"projectower\": [11]},"
                + "{\"id\": 2, \"billno\": \"BX-2\", \"billstatus\": \"C\", \"creator\": 11, \"applier\": 11, \"projectower\": [10, 11]},"
                + "{\"id\": 3, \"billno\": \"BX-3\", \"billstatus\": \"H\", \"creator\": 10, \"applier\": 10},"
                + "{\"id\": 4, \"billno\": \"BX-4\", \"billstatus\": \"E\", \"creator\": 11, \"applier\": 11},"
                + "{\"id\": 5, \"billno\": \"BX-5\", \"billstatus\": \"E\", \"creator\": 10, \"applier\": 10}]}");
        BillShowParameter changeBill = new BillShowParameter();
        changeBill.setFormId("er_stakeholderchangebill");
        FormView parent = FormView.open(changeBill);
        // This new row is index 0, the currentRowIndex passed below, so the first picked bill
        // fills it instead of adding a row.
        parent.getModel().createNewEntryRow("changeentryentity");
        FormShowParameter pickerParameter = new FormShowParameter();
        pickerParameter.setFormId("er_stakeholderrelatebill");
        pickerParameter.setCustomParam("entryId", "er_dailyreimbursebill");
        pickerParameter.setCustomParam("currentUserId", 10L);
        pickerParameter.setCustomParam("billNos", Collections.singletonList("BX-5"));
        pickerParameter.setCustomParam("currentRowIndex", 0);
        pickerParameter.setCustomParam("update", 0);
        // The picker is shown from the change bill before it is opened, so the confirm at the end
        // writes into this parent's change rows, which the checks below read.
        parent.showForm(pickerParameter);

        FormView picker = FormView.open(pickerParameter);
        DynamicObjectCollection shown = picker.getModel().getEntryEntity("entryentity");
        // Listed rows keep the store order of the bills, BX-1 before BX-2.
        assertEquals(Arrays.asList("BX-1", "BX-2"), shown.stream().map(row -> row.getString("billno")).collect(Collectors.toList()));
        // BX-2 has stakeholders 10 and 11, shown as their names joined with a semicolon.
        assertEquals("Wang;Li", shown.get(1).getString("projectname"));
        // The first control update puts the grid in multi-select mode, which is what allows two
        // rows to be selected next.
        assertEquals(Collections.singletonMap("ismul", true), picker.controlUpdates.get(0)[1]);

        ((EntryGrid) picker.getControl("entryentity")).selectRows(0, 1);
        // Confirming with rows 0 and 1 selected writes BX-1 into change row 0 and appends BX-2 as
        // row 1, giving two rows.
        picker.click("btn_ok");

        assertTrue(picker.isClosed());
        DynamicObjectCollection rows = parent.getModel().getEntryEntity("changeentryentity");
        assertEquals(2, rows.size());
        DynamicObject second = rows.get(1);
        assertEquals("BX-2", second.getString("oribillno"));
        assertEquals("er_dailyreimbursebill", second.getString("oribilltype"));
        assertEquals("Li", second.getString("applierbefore"));
        // The after applier is stored as a reference to user 11, while the before applier is the
        // plain name.
        assertEquals(11L, second.get("applierafter_id"));
        assertEquals("Wang;Li", second.getString("stakeholderbefore"));
        // After stakeholders keep the user ids 10 and 11 in source order, as base data references.
        assertEquals(Arrays.asList(10L, 11L), second.getDynamicObjectCollection("stakeholderafter").stream()
                .map(owner -> owner.get("fbasedataid_id")).collect(Collectors.toList()));
        assertEquals("BX-1", rows.get(0).getString("oribillno"));

        // 取消: 关闭选择, 变更明细不变
        FormView again = FormView.open(pickerParameter);
        ((EntryGrid) again.getControl("entryentity")).selectRows(0);
        // Cancel closes this second picker without writing back, so the parent still has two
        // change rows.
        again.click("btn_cancel");
        assertTrue(again.isClosed());
        assertEquals(2, parent.getModel().getEntryRowCount("changeentryentity"));
    }
}
