/*
 * Tests merging and splitting detail rows on daily, public and trip reimbursement bills. open
 * empties the store, loads the given data and opens bill 1 of a form. split selects a row, clicks
 * split, answers the split-count child form and confirms. Merge rules come from er_mergerulecfg
 * records keyed by bill type: each flag makes merge refuse selected rows that differ in its
 * fields, giving one notice per refusal. Rows that are merged or split carry their amounts,
 * invoice links and group ids with them.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Store;

public class MergeExpenseOrTripDetailPluginTest {
    /**
     * Row 11 is 100, made of 90 plus 10 tax, and row 12 is 50, made of 45 plus 5 tax. Each links
     * to one invoice head and one invoice item row. Row 13 is 100 at rate 6 and links through
     * invoiceandexpense, and currency 1 has amount precision 2.
     */
    private static final String DAILY_BILL = "{\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}],"
            + " \"er_dailyreimbursebill\": [{\"id\": 1, \"currency\": 1, \"automapinvoice\": true, \"expenseentryentity\": ["
            + " {\"id\": 11, \"itemfrom\": \"1\", \"expenseamount\": 100, \"orientryamount\": 90, \"taxamount\": 10, \"taxrate\": 13, \"invoiceno_entry\": \"N1\"},"
            + " {\"id\": 12, \"itemfrom\": \"1\", \"expenseamount\": 50, \"orientryamount\": 45, \"taxamount\": 5, \"taxrate\": 13, \"invoiceno_entry\": \"N2\"},"
            + " {\"id\": 13, \"itemfrom\": \"1\", \"expenseamount\": 100, \"taxrate\": 6, \"invoiceno_entry\": \"N3\"}],"
            + " \"invoiceentry\": [{\"id\": 21, \"invoicecode\": \"C1\", \"invoiceno\": \"N1\", \"islinkagedetail\": true},"
            + " {\"id\": 22, \"invoicecode\": \"C2\", \"invoiceno\": \"N2\", \"islinkagedetail\": true}],"
            + " \"invoiceitementry\": [{\"id\": 31, \"itementryid\": 11, \"invoiceheadentryid\": 21}, {\"id\": 32, \"itementryid\": 12, \"invoiceheadentryid\": 22}],"
            + " \"invoiceandexpense\": [{\"id\": 41, \"expenseentryid\": 13, \"amount\": 100}]}]}";

    private static FormView open(String formId, String data) {
        Store.clear();
        Store.loadJson(data);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(1L);
        return FormView.open(parameter);
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "150" matches 150.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    private static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    /** Splits a detail row through the split-count form and the confirm box. */
    private static void split(FormView view, int row, int count) {
        ((EntryGrid) view.getControl("expenseentryentity")).selectRows(row);
        view.itemClick("split");
        // The last shown form is the split-count dialog; closing it passes splitcount, and Yes
        // answers the confirm box.
        view.closeChild(view.shownForms.get(view.shownForms.size() - 1), Collections.singletonMap("splitcount", count));
        view.answerConfirm(MessageBoxResult.Yes);
    }

    /** Splits the third row in three. */
    private static FormView splitThirdRow() {
        FormView view = open("er_dailyreimbursebill", DAILY_BILL);
        split(view, 2, 3);
        return view;
    }

    @Test
    public void mergeSumsTheRowsIntoTheFirstAndJoinsTheirInvoices() {
        FormView view = open("er_dailyreimbursebill", DAILY_BILL);
        ((EntryGrid) view.getControl("expenseentryentity")).selectRows(1, 0);

        view.itemClick("merge");

        // Rows selected in the order 1, 0 still merge into row 0, which holds row 11.
        DynamicObject merged = view.getModel().getEntryRowEntity("expenseentryentity", 0);
        assertEquals(2, view.getModel().getEntryRowCount("expenseentryentity"));
        // The sums are 100 + 50 = 150, 90 + 45 = 135 and 10 + 5 = 15, and the shared rate 13
        // stays.
        assertAmount("150", merged.get("expenseamount"));
        assertAmount("135", merged.get("orientryamount"));
        assertAmount("15", merged.get("taxamount"));
        assertAmount("13", merged.get("taxrate"));
        // Invoice numbers and codes are joined with commas in row order.
        assertEquals("N1,N2", merged.get("invoiceno_entry"));
        assertEquals("C1,C2", merged.get("invoicelink"));
        // Both invoice item rows now point at the kept row 11, and both invoice heads lose
        // islinkagedetail.
        assertEquals(List.of(11L, 11L), column(view, "invoiceitementry", "itementryid"));
        assertEquals(List.of(false, false), column(view, "invoiceentry", "islinkagedetail"));
    }

    @Test
    public void mergeWithoutRuleStillNeedsTwoRows() {
        FormView view = open("er_dailyreimbursebill", DAILY_BILL);
        ((EntryGrid) view.getControl("expenseentryentity")).selectRows(0);

        view.itemClick("merge");

        // A single selected row is refused even though no rule record exists.
        assertEquals(List.of("请勾选2行或2行以上合并。"), view.notifications);
        assertEquals("N1", view.getModel().getValue("invoiceno_entry", 0));
    }

    @Test
    public void mergeRuleRefusesRowsThatDifferInOffsetOrReimburser() {
        // The replacements give row 13 offset true and row 12 reimburser 10, and add user 10 and a
        // rule flagging offset and reimburser.
        FormView view = open("er_dailyreimbursebill", DAILY_BILL.replace("\"taxrate\": 6,", "\"taxrate\": 6, \"offset\": true,")
                .replace("\"id\": 12,", "\"id\": 12, \"reimburser\": 10,")
                .replace("{\"bd_currency\"", "{\"bos_user\": [{\"id\": 10}], \"er_mergerulecfg\": [{\"id\": 9, \"billtype\": \"er_dailyreimbursebill\","
                        + " \"offset\": true, \"reimburser\": true}], \"bd_currency\""));
        EntryGrid grid = view.getControl("expenseentryentity");
        // Rows 0 and 2 differ in offset (unset and true), and rows 0 and 1 differ in reimburser
        // (empty and 10).
        grid.selectRows(0, 2);
        view.itemClick("merge");
        grid.selectRows(0, 1);
        view.itemClick("merge");

        assertEquals(List.of("是否抵扣相同才能合并。", "报销人相同才能合并。"), view.notifications);
        assertEquals(3, view.getModel().getEntryRowCount("expenseentryentity"));

        // the reimburser the user sets is the same record as the stored one
        view.edit("reimburser", 10L, 0);
        // Once row 0's reimburser is also 10, rows 0 and 1 match and merge, leaving two rows.
        grid.selectRows(0, 1);
        view.itemClick("merge");
        assertEquals(2, view.getModel().getEntryRowCount("expenseentryentity"));
    }

    /** Each trip rule flag refuses two details that differ in its fields, and all of them pass two details that do not. */
    @Test
    public void tripMergeRulesCompareTheDetailsFields() {
        // %<d and %<s reuse the previous argument, so dept equals company, expenseitem equals the
        // travel item, and end date equals start date. The arguments are id, company, cost center,
        // item, from, to, start date and traveler.
        String detail = "{\"id\": %d, \"itemfrom\": \"1\", \"travelcostcompany\": %d, \"travelcostdept\": %<d, \"travelcostcenter\": %d,"
                + " \"travelexpenseitem\": %d, \"expenseitem\": %<d, \"trip2from\": %d, \"trip2to\": %d, \"trip2startdate\": \"%s\","
                + " \"trip2enddate\": \"%<s\", \"trip2travelers\": [%d]}";
        // Details 21 and 23 are identical. Detail 22 differs from them in every field: company,
        // cost center, item, reversed route, date and traveler.
        String bill = "\"bos_org\": [{\"id\": 1}, {\"id\": 2}], \"bos_costcenter\": [{\"id\": 5}, {\"id\": 6}],"
                + " \"er_expenseitemedit\": [{\"id\": 7}, {\"id\": 8}], \"er_city\": [{\"id\": 3}, {\"id\": 4}],"
                + " \"bos_user\": [{\"id\": 10}, {\"id\": 11}], \"er_tripreimbursebill\": [{\"id\": 1, \"tripentry\": [{\"id\": 2, \"entryentity\": ["
                + String.format(detail, 21, 1, 5, 7, 3, 4, "2026-11-01", 10) + ", " + String.format(detail, 22, 2, 6, 8, 4, 3, "2026-11-03", 11) + ", "
                + String.format(detail, 23, 1, 5, 7, 3, 4, "2026-11-01", 10) + "]}]}]}";
        // The LinkedHashMap keeps the flags in a fixed order; each key is a rule flag and its
        // value the notice expected for it.
        Map<String, String> messages = new LinkedHashMap<>();
        messages.put("entrycostcompany", "费用承担公司相同才能合并。");
        messages.put("entrycostdept", "费用承担部门相同才能合并。");
        messages.put("costcenter", "成本中心相同才能合并。");
        messages.put("expenseitem", "费用项目相同才能合并。");
        messages.put("tripitem", "差旅项目相同才能合并。");
        messages.put("trip2from", "出发地相同才能合并。");
        messages.put("trip2to", "目的地相同才能合并。");
        messages.put("triptime", "行程期间相同才能合并。");
        messages.put("trip2travelers", "出差人相同才能合并。");
        for (Map.Entry<String, String> flag : messages.entrySet()) {
            // Each pass uses a rule with one flag set, so rows 21 and 22 are refused with exactly
            // that flag's notice.
            FormView view = open("er_tripreimbursebill", "{\"er_mergerulecfg\": [{\"id\": 9, \"billtype\": \"er_tripreimbursebill\", \""
                    + flag.getKey() + "\": true}], " + bill);
            ((EntryGrid) view.getControl("entryentity")).selectRows(0, 1);
            view.itemClick("merge");
            assertEquals(List.of(flag.getValue()), view.notifications);
        }

        // String.join writes every flag as true in a single rule record.
        FormView view = open("er_tripreimbursebill", "{\"er_mergerulecfg\": [{\"id\": 9, \"billtype\": \"er_tripreimbursebill\", \""
                + String.join("\": true, \"", messages.keySet()) + "\": true}], " + bill);
        ((EntryGrid) view.getControl("entryentity")).selectRows(0, 2);
        view.itemClick("merge");
        assertEquals(List.of(), view.notifications);
        // Merging identical rows 21 and 23 under all flags passes, leaving 21 and 22.
        assertEquals(List.of(21L, 22L), column(view, "entryentity", "id"));

        view = open("er_tripreimbursebill", "{\"er_mergerulecfg\": [{\"id\": 9, \"billtype\": \"er_tripreimbursebill\", \"entrycostcompany\": true}], " + bill);
        // With travelcostcompany set to 2 on rows 0 and 1, the entrycostcompany rule lets 21 and
        // 22 merge, leaving 21 and 23.
        view.edit("travelcostcompany", 2L, 0);
        view.edit("travelcostcompany", 2L, 1);
        ((EntryGrid) view.getControl("entryentity")).selectRows(0, 1);
        view.itemClick("merge");
        assertEquals(List.of(21L, 23L), column(view, "entryentity", "id"));
    }

    @Test
    public void mergeAndSplitOnAPublicReimbursementBill() {
        // Rows 11 and 12 have entry currency 1 and an unpaid amount equal to their expense amount;
        // row 13 has no entry currency.
        FormView view = open("er_publicreimbursebill", "{\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}],"
                + " \"er_publicreimbursebill\": [{\"id\": 1, \"expenseentryentity\": ["
                + " {\"id\": 11, \"itemfrom\": \"1\", \"entrycurrency\": 1, \"expenseamount\": 100, \"expnonpayamount\": 100},"
                + " {\"id\": 12, \"itemfrom\": \"1\", \"entrycurrency\": 1, \"expenseamount\": 50, \"expnonpayamount\": 50},"
                + " {\"id\": 13, \"itemfrom\": \"1\", \"expenseamount\": 10}], \"currency\": 1}]}");
        EntryGrid grid = view.getControl("expenseentryentity");
        grid.selectRows(0, 1);
        view.itemClick("merge");
        // The merge keeps row 11 with 100 + 50 = 150.
        assertEquals(List.of(11L, 13L), column(view, "expenseentryentity", "id"));
        assertAmount("150", view.getModel().getValue("expenseamount", 0));

        split(view, 0, 2);

        // 150 split in two gives 75.00 each. The unpaid amount of 100 stays whole on the first
        // row, and the new row gets 0.
        assertEquals(List.of(new BigDecimal("75.00"), new BigDecimal("75.00")), column(view, "expenseentryentity", "expenseamount").subList(0, 2));
        assertAmount("100", view.getModel().getValue("expnonpayamount", 0));
        assertAmount("0", view.getModel().getValue("expnonpayamount", 1));

        // a row without a currency is split by the bill's currency
        split(view, 2, 3);
        // 10 split in three at precision 2 gives 3.33, 3.33 and 3.34, with the remainder on the
        // last row.
        assertEquals(List.of(new BigDecimal("3.33"), new BigDecimal("3.33"), new BigDecimal("3.34")), column(view, "expenseentryentity", "expenseamount").subList(2, 5));
    }

    @Test
    public void mergeOnTripBillUsesTheFocusedTripRowsDetails() {
        // Each trip row has two details, and the rule flags only offset. Trip row 0's details
        // differ in offset, while trip row 1's details match.
        FormView view = open("er_tripreimbursebill", "{\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}],"
                + " \"er_mergerulecfg\": [{\"id\": 9, \"billtype\": \"er_tripreimbursebill\", \"offset\": true}],"
                + " \"er_tripreimbursebill\": [{\"id\": 1, \"tripentry\": ["
                + " {\"id\": 2, \"entryentity\": [{\"id\": 3, \"itemfrom\": \"1\", \"taxrate\": 9, \"offset\": true}, {\"id\": 4, \"itemfrom\": \"1\", \"taxrate\": 9}]},"
                + " {\"id\": 5, \"entryentity\": [{\"id\": 6, \"itemfrom\": \"1\", \"entrycurrency\": 1, \"taxrate\": 6, \"orientryamount\": 30},"
                + " {\"id\": 7, \"itemfrom\": \"1\", \"entrycurrency\": 1, \"taxrate\": 6, \"orientryamount\": 70}]}]}]}");
        // The focused trip row decides which details the detail grid holds, so the selected
        // indices 0 and 1 mean details 6 and 7.
        view.getModel().setEntryCurrentRowIndex("tripentry", 1);
        ((EntryGrid) view.getControl("entryentity")).selectRows(0, 1);

        view.itemClick("merge");

        DynamicObjectCollection details = view.getModel().getEntryRowEntity("tripentry", 1).getDynamicObjectCollection("entryentity");
        assertEquals(1, details.size());
        // 30 + 70 = 100 and rate 6 stays, while trip row 0 keeps both of its details.
        assertAmount("100", details.get(0).get("orientryamount"));
        assertAmount("6", details.get(0).get("taxrate"));
        assertEquals(2, view.getModel().getEntryRowEntity("tripentry", 0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void splitShareAmountsAndInvoiceRowsInOneGroup() {
        FormView view = splitThirdRow();

        assertEquals(List.of("您确定要拆分明细行吗？"), view.confirms);
        assertEquals(5, view.getModel().getEntryRowCount("expenseentryentity"));
        List<Object> amounts = column(view, "expenseentryentity", "expenseamount").subList(2, 5);
        // 100 split in three gives 33.33, 33.33 and 33.34, and each of the three rows gets
        // splitline "13", the id of the split row.
        assertEquals(List.of(new BigDecimal("33.33"), new BigDecimal("33.33"), new BigDecimal("33.34")), amounts);
        assertEquals(List.of("13", "13", "13"), column(view, "expenseentryentity", "splitline").subList(2, 5));
        List<Object> ids = column(view, "expenseentryentity", "id").subList(2, 5);
        // The first row keeps id 13 and the copies get new distinct ids. invoiceandexpense then
        // holds one row per group member, with ids in the same order.
        assertEquals(13L, ids.get(0));
        assertNotEquals(ids.get(1), ids.get(2));
        assertEquals(ids, column(view, "invoiceandexpense", "expenseentryid"));
    }

    @Test
    public void deletingASplitRowDeletesItsGroup() {
        FormView view = splitThirdRow();

        // Deleting row 3, one of the copies, removes all three rows of group 13, leaving 11 and
        // 12.
        view.getModel().deleteEntryRows("expenseentryentity", new int[]{3});

        assertEquals(List.of(11L, 12L), column(view, "expenseentryentity", "id"));
    }

    @Test
    public void invoiceNumberEditedOnASplitRowReachesItsGroup() {
        FormView view = splitThirdRow();

        // N1 set on row 3 is copied to rows 2 and 4 of its group, and rows 0 and 1 are untouched.
        // Clearing it on row 4 clears the whole group.
        view.getModel().setValue("invoiceno_entry", "N1", 3);

        assertEquals(List.of("N1", "N2", "N1", "N1", "N1"), column(view, "expenseentryentity", "invoiceno_entry"));
        view.getModel().setValue("invoiceno_entry", null, 4);
        assertEquals(Arrays.asList("N1", "N2", null, null, null), column(view, "expenseentryentity", "invoiceno_entry"));
    }
}
