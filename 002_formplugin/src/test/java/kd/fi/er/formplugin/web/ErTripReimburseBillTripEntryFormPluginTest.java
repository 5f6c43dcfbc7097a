/*
 * Tests the trip-entry behaviour of the trip reimbursement bill form. Each case fills the
 * in-memory Store with currencies, rates, an organisation and one bill, opens bill 1 through
 * FormView, changes one field with setValue, and reads the recalculated values back from the data
 * entity or the model. A change to a detail row is expected to reach the detail amounts, the
 * owning trip row, the bill header and the formatted amount labels. In setValue the last two
 * arguments are the detail row and then the trip row, so (0, 1) targets the first detail of the
 * second trip row.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.FormView;
import kd.bos.host.Store;

public class ErTripReimburseBillTripEntryFormPluginTest {
    /** CNY is the bill currency, USD is quoted directly at 7, JPY indirectly at 20 (1000 JPY = 50 CNY). */
    private static FormView openTripBill() {
        // Clearing first keeps data from an earlier test out of this bill.
        Store.clear();
        // Trip row 11 holds one detail of 1090 in the bill currency, with tax rate 9 and offset
        // on. Trip row 12 holds a currency with zero decimals, at rate 20 with the indirect quote
        // type; the cross-row test relies on that row.
        Store.loadJson("{\"bd_currency\": [{\"id\": 1, \"sign\": \"¥\", \"amtprecision\": 2}, {\"id\": 2, \"amtprecision\": 2},"
                + " {\"id\": 3, \"amtprecision\": 0}],"
                + " \"bd_exrate\": [{\"id\": 5, \"cur\": 2, \"orgcur\": 1, \"excval\": 7, \"quotetype\": \"0\"}],"
                + " \"bos_org\": [{\"id\": 100, \"iscompany\": true, \"taxpayertype\": \"1\"}],"
                + " \"er_tripreimbursebill\": [{\"id\": 1, \"company\": 100, \"currency\": 1, \"tripentry\": ["
                + " {\"id\": 11, \"tripcurrency\": 1, \"tripamount\": 1090, \"tripappamount\": 1090, \"entryentity\": [{\"id\": 111,"
                + " \"itemfrom\": \"0\", \"entrycurrency\": 1, \"exchangerate\": 1, \"detailquotetype\": \"0\", \"orientryamount\": 1090,"
                + " \"orientryappamount\": 1090, \"entryamount\": 1090, \"entryappamount\": 1090, \"taxrate\": 9, \"offset\": true}]},"
                + " {\"id\": 12, \"tripcurrency\": 3, \"entryentity\": [{\"id\": 121, \"itemfrom\": \"0\", \"entrycurrency\": 3,"
                + " \"exchangerate\": 20, \"detailquotetype\": \"1\", \"orientryamount\": 2000}]}]}]}");
        return open();
    }

    /**
     * Opens bill pk 1 from whatever the Store holds, so the Store must be loaded before this call.
     */
    private static FormView open() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_tripreimbursebill");
        parameter.setPkId(1L);
        return FormView.open(parameter);
    }

    /**
     * compareTo ignores scale, so 7630 equals 7630.00; the actual value must be a BigDecimal or
     * the cast fails.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void detailChangesUpdateTheRowTheTripRowAndTheHeader() {
        FormView view = openTripBill();
        DynamicObject bill = view.getModel().getDataEntity();
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").get(0);
        DynamicObject detail = trip.getDynamicObjectCollection("entryentity").get(0);

        // Switching the detail to currency 2 picks up the direct rate 7, so 1090 × 7 = 7630 is
        // expected on the detail, on the trip row's approved amount and on the header.
        view.getModel().setValue("entrycurrency", 2L, 0, 0);
        assertAmount("7", detail.get("exchangerate"));
        assertAmount("7630", detail.get("entryamount"));
        assertAmount("7630", trip.get("tripappamount"));
        assertAmount("7630", bill.get("approveamount"));

        // The approved original amount follows the new 500, and 500 × 7 = 3500 reaches the header
        // amount; price is expected to equal the original 500, not the converted amount.
        view.getModel().setValue("orientryamount", 500, 0, 0);
        assertAmount("500", detail.get("orientryappamount"));
        assertAmount("3500", detail.get("entryappamount"));
        assertAmount("3500", bill.get("amount"));
        assertAmount("500", detail.get("price"));

        // Tax of 50 out of 500 leaves 450 without tax; with offset still on, the whole 50 counts
        // as deductible on the detail and on the trip row.
        view.getModel().setValue("taxamount", 50, 0, 0);
        assertAmount("450", detail.get("notaxamount"));
        assertAmount("50", detail.get("approvetax"));
        assertAmount("50", trip.get("tripdeductibletax"));

        // Turning offset off zeroes deductible tax on both levels; the trip label shows 3500 with
        // the bill currency's sign and its two decimals.
        view.getModel().setValue("offset", false, 0, 0);
        assertAmount("0", detail.get("deductibletax"));
        assertAmount("0", trip.get("tripdeductibletax"));
        assertEquals("¥3,500.00", ((Label) view.getControl("tripentryamountlabel")).getText());
    }

    @Test
    public void approvedAmountAboveTheInvoiceAmountIsCutDown() {
        FormView view = openTripBill();

        // 1500 is entered against an invoice amount of 1090 and is cut back to 1090; the header
        // approved amount must not exceed 1090 either.
        view.getModel().setValue("orientryappamount", 1500, 0, 0);

        assertAmount("1090", view.getModel().getValue("orientryappamount", 0, 0));
        assertFalse(view.getModel().getDataEntity().getBigDecimal("approveamount").compareTo(new BigDecimal(1090)) > 0);
    }

    @Test
    public void approvedAmountOnAnotherTripRowUsesThatRowsCurrency() {
        FormView view = openTripBill();

        // Row 12's currency has zero decimals and an indirect rate of 20, so 1000 / 20 = 50 in the
        // bill currency, on both the detail and the trip row.
        view.getModel().setValue("orientryappamount", 1000, 0, 1);

        DynamicObject trip = view.getModel().getEntryRowEntity("tripentry", 1);
        assertAmount("50", trip.getDynamicObjectCollection("entryentity").get(0).get("entryappamount"));
        assertAmount("50", trip.get("tripappamount"));
        // 插件写第2行行程不移动焦点: 明细仍显示用户所在的第1行
        assertEquals(0, view.getModel().getEntryCurrentRowIndex("tripentry"));
    }

    @Test
    public void companyClearedAfterAChangeIsNoError() {
        FormView view = openTripBill();
        // The amount change runs first, so the company is cleared on a bill that has already gone
        // through recalculation.
        view.getModel().setValue("orientryamount", 500, 0, 0);

        // Passing null for the company must not throw; the value simply stays empty.
        view.getModel().setValue("company", null);

        assertNull(view.getModel().getValue("company"));
    }

    @Test
    public void billWithoutCurrencyOpensWithoutThePayAmountLabel() {
        Store.clear();
        // The bill has an encash amount but no currency, so the label has no currency to format
        // with and keeps null text.
        Store.loadJson("{\"er_tripreimbursebill\": [{\"id\": 1, \"encashamount\": 100}]}");

        FormView view = open();

        assertNull(((Label) view.getControl("totalencashamountlabel")).getText());
    }

    /** The order V2 of the second detail has no vehicle bill: the first detail is still recalculated. */
    @Test
    public void canceledVehicleOrderKeepsOnlyTheServiceFeeTax() {
        Store.clear();
        // Detail 111 points at vehicle order V1, stored as canceled with a service fee of 20 and
        // an operation type that the invoice setting maps to a 6 percent service tax. Detail 112
        // points at V2, which has no vehicle bill.
        Store.loadJson("{\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}],"
                + " \"er_vehiclebill\": [{\"id\": 7, \"ordernum\": \"V1\", \"orderstatus\": \"Canceled\", \"servicefee\": 20, \"server\": \"didi\","
                + " \"producttype\": \"1\", \"totalamount\": 560, \"operationtype\": \"G\"}],"
                + " \"er_invoicesetting\": [{\"id\": 8, \"isp\": \"didi\", \"enable\": \"1\","
                + " \"entryentity\": [{\"operationtype\": \"G\", \"serviceitem\": \"SERVICE\", \"taxrate\": 6}]}],"
                + " \"bos_org\": [{\"id\": 100}],"
                + " \"er_tripreimbursebill\": [{\"id\": 1, \"company\": 100, \"currency\": 1, \"tripentry\": [{\"id\": 11, \"entryentity\": [{\"id\": 111,"
                + " \"entrycurrency\": 1, \"exchangerate\": 1, \"orderformid\": \"er_vehiclebill\", \"ordernum\": \"V1\", \"orientryamount\": 560,"
                + " \"taxamount\": 30}, {\"id\": 112, \"entrycurrency\": 1, \"orderformid\": \"er_vehiclebill\", \"ordernum\": \"V2\"}]}]}]}");
        FormView view = open();

        // Changing offsetamount triggers the recalculation. 20 × 6 / 106 rounds to 1.13, so the
        // stored tax of 30 gives way to 1.13, all of it deductible. 560 − 1.13 = 558.87 without
        // tax, and the header total offset becomes 5.
        view.getModel().setValue("offsetamount", 5, 0, 0);

        DynamicObject detail = view.getModel().getEntryRowEntity("tripentry", 0).getDynamicObjectCollection("entryentity").get(0);
        assertAmount("1.13", detail.get("taxamount"));
        assertAmount("1.13", detail.get("deductibletax"));
        assertAmount("558.87", detail.get("notaxamount"));
        assertAmount("5", view.getModel().getValue("totaloffsetamount"));
    }
}
