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
    private FormView view;
    private DataModel model;

    @Before
    public void drawALoanAndAReimbursementRow() {
        Store.clear();
        Store.loadJson("{\"bd_bebank\": [{\"id\": 900, \"name\": \"ICBC\"}, {\"id\": 901, \"name\": \"CCB\"}],"
                + "\"bd_supplier\": [{\"id\": 500, \"name\": \"Acme\", \"entry_bank\": ["
                + " {\"id\": 501, \"bankaccount\": \"6222-1\", \"accountname\": \"Acme Ltd\", \"bank\": 900},"
                + " {\"id\": 502, \"bankaccount\": \"6222-2\", \"accountname\": \"Acme Pay\", \"bank\": 901, \"isdefault_bank\": true}]},"
                + " {\"id\": 600, \"name\": \"Beta\"}],"
                + "\"er_dailyloanbill\": [{\"id\": 1, \"billno\": \"JK-1\", \"payertype\": \"bd_supplier\","
                + " \"accountentry\": [{\"id\": 11, \"supplier\": 600}, {\"id\": 12, \"supplier\": 600}]}],"
                + "\"er_dailyreimbursebill\": [{\"id\": 2, \"billno\": \"BX-2\","
                + " \"accountentry\": [{\"id\": 21, \"payertype\": \"bd_supplier\", \"supplier\": 600}]}]}");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_accountchangebill");
        view = FormView.open(parameter);
        model = view.getModel();
        view.invokeOperation("draw");
        FormView drawView = FormView.open(view.shownForms.get(0));
        Map<String, ListSelectedRowCollection> chosen = new LinkedHashMap<>();
        chosen.put("er_dailyloanbill", rows(1L, 11L));
        chosen.put("er_dailyreimbursebill", rows(2L, 21L));
        drawView.returnDataToParent(chosen);
        drawView.close();
    }

    private static ListSelectedRowCollection rows(Object pk, Object entryPk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        row.setEntryPrimaryKeyValue(entryPk);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        return rows;
    }

    private Object column(String entry, String field) {
        return model.getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    public void drawsEverySourceTypeOpensLinkedBillsAndDeletesRowsTogether() {
        assertEquals(Arrays.asList("JK-1", "BX-2"), column("originalentry", "sourcebillno"));
        assertEquals(Arrays.asList("11", "21"), column("originalentry", "sourceentryid"));
        assertEquals(Arrays.asList("er_dailyloanbill", "er_dailyreimbursebill"), column("changeentry", "changebilltype"));
        assertEquals(600L, model.getEntryRowEntity("changeentry", 1).get("supplier_id"));

        view.hyperLinkClick("originalentry", "sourcebillno", 1);
        BaseShowParameter linked = (BaseShowParameter) view.shownForms.get(1);
        assertEquals("er_dailyreimbursebill", linked.getFormId());
        assertEquals(2L, linked.getPkId());
        assertEquals(OperationStatus.VIEW, linked.getStatus());

        model.deleteEntryRows("originalentry", new int[]{0});
        assertEquals(Collections.singletonList("BX-2"), column("changeentry", "changebillno"));
    }

    @Test
    public void newPayeeFillsItsOwnRowAndAccountIsPickedFromItsBanks() {
        model.setEntryCurrentRowIndex("changeentry", 0);
        model.setValue("changesupplier", 500L, 1);

        assertEquals(Arrays.asList(null, "Acme"), column("changeentry", "changepayername"));
        assertEquals(Arrays.asList(null, "6222-2"), column("changeentry", "changepayeraccount"));
        assertEquals(Arrays.asList(null, "Acme Pay"), column("changeentry", "changepayeraccountname"));
        assertEquals(901L, model.getEntryRowEntity("changeentry", 1).get("changepayerbank_id"));

        model.setEntryCurrentRowIndex("changeentry", 1);
        view.click("changepayeraccount");
        ListView accounts = (ListView) FormView.open((ListShowParameter) view.shownForms.get(1));
        assertEquals(1, accounts.getRecords().length);
        accounts.select((Object) new Object[]{500L, 501L});
        accounts.returnDataToParent(accounts.getSelectedRows());
        accounts.close();

        assertEquals("6222-1", model.getValue("changepayeraccount", 1));
        assertEquals(900L, model.getEntryRowEntity("changeentry", 1).get("changepayerbank_id"));
        assertNull(model.getValue("changepayeraccount", 0));
    }

    @Test
    public void changeSupplierF7ListsOnlyTheOriginalRowsSupplier() {
        model.setEntryCurrentRowIndex("changeentry", 1);

        assertEquals(Collections.singletonList(600L), view.openF7("changesupplier", 1).stream()
                .map(supplier -> supplier.getPkValue()).collect(Collectors.toList()));
    }

    @Test
    public void payerTypeOfAReimbursementRowCannotChange() {
        model.setValue("changepayertype", "bd_customer", 1);

        assertEquals("bd_supplier", model.getValue("changepayertype", 1));
        assertEquals(Collections.singletonList("费用报销单不支持变更收款人类型。"), view.notifications);
    }
}
