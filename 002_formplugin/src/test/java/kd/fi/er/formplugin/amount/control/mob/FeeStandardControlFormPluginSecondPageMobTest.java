/*
 * Tests the mobile expense entry page of a daily apply bill, whose rows follow fee standards and
 * whose expense item picker may be filtered. openExpensePage loads the shared data, the bill and a
 * mobile_expenseitem_treeview config value. It opens bill 1 as the header, has the header show the
 * entry page, and only then opens that page. Each test then edits rows or opens the item F7 on the
 * page.
 */
package kd.fi.er.formplugin.amount.control.mob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.fi.er.formplugin.amount.control.FeeStandardControlFormPluginTest;

public class FeeStandardControlFormPluginSecondPageMobTest {
    private static FormView openExpensePage(String treeView) {
        Store.clear();
        // The treeView argument is spliced into the config record; the tests pass "0" for the
        // filtered item list and "1" for the unfiltered one.
        Store.loadJson("{" + FeeStandardControlFormPluginTest.DATA + FeeStandardControlFormPluginFirstPageMobTest.BILL
                + ", \"er_stdconfig\": [{\"key\": \"mobile_expenseitem_treeview\", \"value\": \"" + treeView + "\"}]}");
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("er_dailyapplybill_mob");
        bill.setPkId(1L);
        FormView header = FormView.open(bill);
        FormShowParameter page = new FormShowParameter();
        page.setFormId("er_dailyapplybill_mob_entry");
        header.showForm(page);
        return FormView.open(page);
    }

    @Test
    public void anExpenseRowOnTheMobilePageFollowsItsFeeStandard() {
        FormView view = openExpensePage("0");
        IDataModel model = view.getModel();
        assertEquals(true, model.getValue("openfeestand"));
        // The page's first control update sets the happendate caption to the estimated-date
        // wording.
        assertArrayEquals(new Object[]{"happendate", Map.of("header", Map.of("zh_CN", "预计日期"))}, view.controlUpdates.get(0));

        int row = view.addRow("expenseentryentity");
        // A freshly added row already carries level 80 before any field is edited.
        assertEquals(80L, ((DynamicObject) model.getValue("reimburselevel", row)).getPkValue());
        view.edit("entrycurrency", 100L, row);
        view.edit("expenseitem", 70L, row);
        view.edit("daysnum", 3, row);
        view.edit("city", 90L, row);

        assertEquals("¥300.00/次; 2次/月", model.getValue("feestandarddesc", row));
        // Three days at 300 each give 900, compared with 600 for the two-day row in the stored
        // bill.
        assertEquals(0, new BigDecimal(900).compareTo((BigDecimal) model.getValue("controlamt", row)));
        view.edit("entrycostcompany", 1L, row);
        // Once the cost company is set and the tree view setting is "0", the expense item F7
        // offers only item 70.
        assertEquals(List.of(70L), ids(view.openF7("expenseitem", row)));
    }

    @Test
    public void theTreeViewSettingLeavesTheItemListUnfiltered() {
        FormView view = openExpensePage("1");

        // With the setting "1", items 70, 71 and 72 from the shared data are all offered.
        assertEquals(List.of(70L, 71L, 72L), ids(view.openF7("expenseitem", 0)));
    }

    /**
     * Maps the picker's records to their primary keys so the lists compare by id.
     */
    private static List<Object> ids(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
