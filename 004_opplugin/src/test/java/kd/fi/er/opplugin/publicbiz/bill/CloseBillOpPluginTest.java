/*
 * Closes prepayment, public reimbursement and daily loan bills with the closebill operation and
 * checks the amounts released back to project bill 70 and contract 60. The @Before method reseeds
 * the store for each test, so every test starts from the same figures: the project has 1000 unpaid
 * and 0 paid, and the contract has 400 non-paid and 600 available. After each close, the bills are
 * loaded again to read the new values.
 */
package kd.fi.er.opplugin.publicbiz.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class CloseBillOpPluginTest {
    @Before
    public void loadBills() {
        Store.clear();
        Store.loadJson("{\"er_applyprojectbill\": [{\"id\": 70, \"nonpayamount\": 1000, \"notpayamount\": 1000, \"payamount\": 0}],"
                + "\"er_contractbill\": [{\"id\": 60, \"notpayamount\": 1000, \"nonpayamount\": 400, \"availableamount\": 600}],"
                + "\"er_prepaybill\": [{\"id\": 1, \"billstatus\": \"E\","
                + " \"expenseentryentity\": [{\"wbsrcbillid\": 70, \"wbsrcbilltype\": \"er_applyprojectbill\", \"expnonpayamount\": 300},"
                + " {\"wbsrcbillid\": 70, \"wbsrcbilltype\": \"er_applyprojectbill\", \"expnonpayamount\": 200}],"
                + " \"contractentry\": [{\"contractsid\": 60, \"contractcurrwriteoff\": 100}]},"
                + "{\"id\": 2, \"billstatus\": \"A\", \"expenseentryentity\": [{\"wbsrcbillid\": 70, \"wbsrcbilltype\": \"er_applyprojectbill\", \"expnonpayamount\": 50}]}],"
                + "\"er_publicreimbursebill\": [{\"id\": 3, \"billstatus\": \"C\","
                + " \"expenseentryentity\": [{\"wbsrcbillid\": 60, \"wbsrcbilltype\": \"er_contractbill\", \"expnonpayamount\": 150}],"
                + " \"contractentry\": [{\"contractsid\": 60, \"contractnonpayamount\": 50}]}],"
                + "\"er_dailyloanbill\": [{\"id\": 4, \"billstatus\": \"F\","
                + " \"expenseentryentity\": [{\"sourcebillid\": 70, \"applyprojectno\": \"XM-70\", \"expeapprovecurramount\": 120}]}]}");
    }

    private static void close(String entity, long pk) {
        assertTrue(OperationServiceHelper.executeOperate("closebill", entity, new Object[]{pk}, OperateOption.create()).isSuccess());
    }

    /**
     * compareTo is used instead of equals so that a difference in scale, such as 500 against
     * 500.00, does not fail the check; the field name serves as the failure message.
     */
    private static void assertAmount(long expected, DynamicObject bill, String field) {
        assertEquals(field, 0, BigDecimal.valueOf(expected).compareTo(bill.getBigDecimal(field)));
    }

    @Test
    public void closingPrepayReleasesProjectAndContract() {
        // Prepay 1 holds 300 + 200 = 500 against project 70, so the project's nonpay and notpay
        // amounts fall from 1000 to 500 and payamount rises by 500. Its contract row writes off
        // 100 against contract 60, taking nonpayamount from 400 to 300 and availableamount from
        // 600 to 700.
        close("er_prepaybill", 1L);

        DynamicObject project = BusinessDataServiceHelper.loadSingle(70L, "er_applyprojectbill");
        assertAmount(500, project, "nonpayamount");
        assertAmount(500, project, "payamount");
        assertAmount(500, project, "notpayamount");
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(60L, "er_contractbill");
        assertAmount(300, contract, "nonpayamount");
        assertAmount(700, contract, "availableamount");
        DynamicObject prepay = BusinessDataServiceHelper.loadSingle(1L, "er_prepaybill");
        // The bill being closed is also expected to have the remaining amount of its second
        // expense row zeroed.
        assertAmount(0, prepay.getDynamicObjectCollection("expenseentryentity").get(1), "expnonpayamount");
    }

    @Test
    public void draftOnlyClearsItsOwnRows() {
        // Bill 2 is in status A rather than E; the test expects its own row to be cleared while
        // project 70 stays at 1000.
        close("er_prepaybill", 2L);

        assertAmount(1000, BusinessDataServiceHelper.loadSingle(70L, "er_applyprojectbill"), "nonpayamount");
        assertAmount(0, BusinessDataServiceHelper.loadSingle(2L, "er_prepaybill").getDynamicObjectCollection("expenseentryentity").get(0), "expnonpayamount");
    }

    @Test
    public void closingPublicReimbursementAndDailyLoan() {
        // The expected shift of 200 on contract 60 (400 to 200 non-paid, 600 to 800 available)
        // equals the 150 on the expense row sourced from that contract plus the 50 on the contract
        // row.
        close("er_publicreimbursebill", 3L);
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(60L, "er_contractbill");
        assertAmount(200, contract, "nonpayamount");
        assertAmount(800, contract, "availableamount");

        // Loan 4 refers to project 70 through sourcebillid with an approved 120, so the project
        // moves 120 from unpaid to paid: from 1000 to 880, and from 0 to 120.
        close("er_dailyloanbill", 4L);
        DynamicObject project = BusinessDataServiceHelper.loadSingle(70L, "er_applyprojectbill");
        assertAmount(880, project, "nonpayamount");
        assertAmount(120, project, "payamount");
        assertAmount(880, project, "notpayamount");
    }
}
