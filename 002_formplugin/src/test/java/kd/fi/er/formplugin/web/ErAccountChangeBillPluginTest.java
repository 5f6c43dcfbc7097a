/*
 * Tests the account change bill, which draws payee rows from loan, reimbursement, prepayment and
 * trip request bills and records a new payee and account for each row. Setup seeds banks,
 * suppliers with bank rows, a customer, an org with a bank account, payees, and one source bill of
 * each type. It then opens a new change bill and draws one row from the loan bill and one from the
 * daily reimbursement bill. Each drawn row adds a row to originalentry and a paired row to
 * changeentry, in the order of the chosen map. The tests check hyperlinks, paired deletion, the
 * payee F7 for each payer type, filling of account fields, and that reimbursement rows keep their
 * payer type.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.DataModel;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class ErAccountChangeBillPluginTest {
    /**
     * The open change bill and its model, replaced for each test by the setup.
     */
    private FormView view;
    private DataModel model;

    @Before
    public void drawALoanAndAReimbursementRow() {
        Store.clear();
        // Supplier 500 has two bank rows, with 502 as default, and supplier 600 has one. Payer
        // type sits on the header for the loan, public reimbursement and prepayment bills and on
        // the account row for the others, so both places are exercised.
        Store.loadJson("{\"bd_bebank\": [{\"id\": 900, \"name\": \"ICBC\"}, {\"id\": 901, \"name\": \"CCB\"}],"
                + "\"bd_supplier\": [{\"id\": 500, \"name\": \"Acme\", \"entry_bank\": ["
                + " {\"id\": 501, \"bankaccount\": \"6222-1\", \"accountname\": \"Acme Ltd\", \"bank\": 900},"
                + " {\"id\": 502, \"bankaccount\": \"6222-2\", \"accountname\": \"Acme Pay\", \"bank\": 901, \"isdefault_bank\": true}]},"
                + " {\"id\": 600, \"name\": \"Beta\", \"entry_bank\": [{\"id\": 601, \"bankaccount\": \"6222-6\"}]}],"
                + "\"bd_customer\": [{\"id\": 700, \"name\": \"Gamma\", \"entry_bank\": [{\"id\": 701, \"bankaccount\": \"6333-1\"}]}],"
                + "\"bos_org\": [{\"id\": 800, \"name\": \"Delta\"}], \"am_accountbank\": [{\"id\": 801, \"company\": 800, \"bankaccountnumber\": \"6444-1\"}],"
                + "\"bos_user\": [{\"id\": 30}, {\"id\": 31}], \"er_payeer\": [{\"id\": 300, \"payer\": 30, \"payeraccount\": \"6555-1\"}, {\"id\": 310, \"payer\": 31, \"payeraccount\": \"6555-2\"}],"
                + "\"er_publicreimbursebill\": [{\"id\": 4, \"billno\": \"DG-4\", \"payertype\": \"bos_org\", \"accountentry\": [{\"id\": 41, \"casorg\": 800}]}],"
                + "\"er_tripreimbursebill\": [{\"id\": 5, \"billno\": \"CL-5\", \"accountentry\": [{\"id\": 51, \"payertype\": \"er_payeer\", \"payeer\": 300}]}],"
                + "\"er_prepaybill\": [{\"id\": 3, \"billno\": \"YF-3\", \"payertype\": \"bd_customer\", \"accountentry\": [{\"id\": 31, \"customer\": 700}]}],"
                + "\"er_tripreqbill\": [{\"id\": 6, \"billno\": \"SQ-6\", \"accountentry\": [{\"id\": 61, \"payertype\": \"er_payeer\", \"payeer\": 310}]}],"
                + "\"er_dailyloanbill\": [{\"id\": 1, \"billno\": \"JK-1\", \"payertype\": \"bd_supplier\","
                + " \"accountentry\": [{\"id\": 11, \"supplier\": 600}, {\"id\": 12, \"supplier\": 600}]}],"
                + "\"er_dailyreimbursebill\": [{\"id\": 2, \"billno\": \"BX-2\","
                + " \"accountentry\": [{\"id\": 21, \"payertype\": \"bd_supplier\", \"supplier\": 600}]}]}");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_accountchangebill");
        view = FormView.open(parameter);
        model = view.getModel();
        // LinkedHashMap keeps the loan bill before the reimbursement bill, which fixes the row
        // order that every test reads.
        Map<String, ListSelectedRowCollection> chosen = new LinkedHashMap<>();
        chosen.put("er_dailyloanbill", rows(1L, 11L));
        chosen.put("er_dailyreimbursebill", rows(2L, 21L));
        draw(chosen);
    }

    /** The user draws: the draw view hands back the chosen rows by source bill type. */
    private void draw(Map<String, ListSelectedRowCollection> chosen) {
        view.invokeOperation("draw");
        // The newest shown form is the draw view, since earlier draws or clicks may already have
        // shown other forms.
        FormView drawView = FormView.open(view.shownForms.get(view.shownForms.size() - 1));
        drawView.returnDataToParent(chosen);
        drawView.close();
    }

    /**
     * Wraps one bill pk and one account row pk as a single selected row, the shape the draw view
     * hands back.
     */
    private static ListSelectedRowCollection rows(Object pk, Object entryPk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        row.setEntryPrimaryKeyValue(entryPk);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        return rows;
    }

    /**
     * Collects one field from every row of the entry, in row order.
     */
    private Object column(String entry, String field) {
        return model.getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    public void drawsEverySourceTypeOpensLinkedBillsAndDeletesRowsTogether() {
        assertEquals(Arrays.asList("JK-1", "BX-2"), column("originalentry", "sourcebillno"));
        // Source entry ids come back as strings of the account row pks 11 and 21.
        assertEquals(Arrays.asList("11", "21"), column("originalentry", "sourceentryid"));
        assertEquals(Arrays.asList("er_dailyloanbill", "er_dailyreimbursebill"), column("changeentry", "changebilltype"));
        // Change row 1 starts with the original supplier 600 from reimbursement row 21.
        assertEquals(600L, model.getEntryRowEntity("changeentry", 1).get("supplier_id"));

        // The bill-number hyperlink on row 1 opens the reimbursement bill by pk 2 in view status,
        // as the second shown form.
        view.hyperLinkClick("originalentry", "sourcebillno", 1);
        BaseShowParameter linked = (BaseShowParameter) view.shownForms.get(1);
        assertEquals("er_dailyreimbursebill", linked.getFormId());
        assertEquals(2L, linked.getPkId());
        assertEquals(OperationStatus.VIEW, linked.getStatus());

        // Deleting original row 0 also deletes its paired change row, leaving only BX-2.
        model.deleteEntryRows("originalentry", new int[]{0});
        assertEquals(Collections.singletonList("BX-2"), column("changeentry", "changebillno"));
    }

    /** Each row's payee name opens the F7 of its payer type, listing only the original payee, which fills the account. */
    @Test
    public void everySourceTypesRowPicksItsOriginalPayee() {
        Map<String, ListSelectedRowCollection> chosen = new LinkedHashMap<>();
        chosen.put("er_publicreimbursebill", rows(4L, 41L));
        chosen.put("er_tripreimbursebill", rows(5L, 51L));
        chosen.put("er_prepaybill", rows(3L, 31L));
        chosen.put("er_tripreqbill", rows(6L, 61L));
        draw(chosen);
        // New draws append after the two setup rows, in map order: public reimbursement, trip
        // reimbursement, prepayment, trip request.
        assertEquals(Arrays.asList("11", "21", "41", "51", "31", "61"), column("originalentry", "sourceentryid"));

        String[] f7s = new String[6];
        for (int row = 0; row < 6; row++) {
            model.setEntryCurrentRowIndex("changeentry", row);
            // Each click on the payee name opens the F7 field for the current row's payer type.
            // clientCalls holds one call per click, so index row is this click's call.
            view.click("changepayername");
            f7s[row] = (String) view.clientCalls.get(row)[0];
        }
        assertEquals(Arrays.asList("changesupplier", "changesupplier", "changecasorg", "changepayeer", "changecustomer", "changepayeer"), Arrays.asList(f7s));
        // the focus stays on the last row: each F7 opens on its own row
        long[] payees = {600L, 600L, 800L, 300L, 700L, 310L};
        for (int row = 0; row < 6; row++) {
            assertEquals(Collections.singletonList(payees[row]), view.openF7(f7s[row], row).stream()
                    .map(payee -> payee.getPkValue()).collect(Collectors.toList()));
            // Picking that payee fills the row's account from it: supplier 600's only bank row,
            // org 800's bank account, each payee's account and customer 700's bank row.
            view.edit(f7s[row], payees[row], row);
        }
        assertEquals(Arrays.asList("6222-6", "6222-6", "6444-1", "6555-1", "6333-1", "6555-2"), column("changeentry", "changepayeraccount"));
    }

    @Test
    public void newPayeeFillsItsOwnRowAndAccountIsPickedFromItsBanks() {
        model.setEntryCurrentRowIndex("changeentry", 0);
        // Setting supplier 500 on row 1 while row 0 is current fills only row 1. Its default bank
        // row 502 supplies the account, account name and bank 901.
        model.setValue("changesupplier", 500L, 1);

        assertEquals(Arrays.asList(null, "Acme"), column("changeentry", "changepayername"));
        assertEquals(Arrays.asList(null, "6222-2"), column("changeentry", "changepayeraccount"));
        assertEquals(Arrays.asList(null, "Acme Pay"), column("changeentry", "changepayeraccountname"));
        assertEquals(901L, model.getEntryRowEntity("changeentry", 1).get("changepayerbank_id"));

        model.setEntryCurrentRowIndex("changeentry", 1);
        view.click("changepayeraccount");
        ListView accounts = (ListView) FormView.open((ListShowParameter) view.shownForms.get(1));
        assertEquals(1, accounts.getRecords().length);
        // Rows of the account list are keyed by supplier pk and bank row pk, so this picks bank
        // row 501 of supplier 500.
        accounts.select((Object) new Object[]{500L, 501L});
        accounts.returnDataToParent(accounts.getSelectedRows());
        accounts.close();

        // Returning row 501 replaces row 1's account and bank with 6222-1 and 900, and row 0 stays
        // empty.
        assertEquals("6222-1", model.getValue("changepayeraccount", 1));
        assertEquals(900L, model.getEntryRowEntity("changeentry", 1).get("changepayerbank_id"));
        assertNull(model.getValue("changepayeraccount", 0));
    }

    @Test
    public void changeSupplierF7ListsOnlyTheOriginalRowsSupplier() {
        model.setEntryCurrentRowIndex("changeentry", 1);

        // Row 1's original supplier is 600, so the F7 offers only that supplier.
        assertEquals(Collections.singletonList(600L), view.openF7("changesupplier", 1).stream()
                .map(supplier -> supplier.getPkValue()).collect(Collectors.toList()));
    }

    /** A prepayment row paid to a customer changes to a supplier: its original row has none, so any supplier may be picked. */
    @Test
    public void changedPayerTypeF7ListsEveryRecordOfTheNewType() {
        // The drawn prepayment row lands at index 2, after the two setup rows.
        draw(Collections.singletonMap("er_prepaybill", rows(3L, 31L)));
        view.edit("changepayertype", "bd_supplier", 2);

        // With no original supplier on that row, both suppliers are offered, 500 before 600.
        assertEquals(Arrays.asList(500L, 600L), view.openF7("changesupplier", 2).stream()
                .map(supplier -> supplier.getPkValue()).collect(Collectors.toList()));
        // Picking supplier 500 fills its default bank account, 6222-2.
        view.edit("changesupplier", 500L, 2);
        assertEquals("6222-2", model.getValue("changepayeraccount", 2));
    }

    @Test
    public void payerTypeOfAReimbursementRowCannotChange() {
        // The change on reimbursement row 1 is reverted to bd_supplier. A notice says the expense
        // reimbursement bill does not support changing the payee type.
        model.setValue("changepayertype", "bd_customer", 1);

        assertEquals("bd_supplier", model.getValue("changepayertype", 1));
        assertEquals(Collections.singletonList("费用报销单不支持变更收款人类型。"), view.notifications);
    }
}
