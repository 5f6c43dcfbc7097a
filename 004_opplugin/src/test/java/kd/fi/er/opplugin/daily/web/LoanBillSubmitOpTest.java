/*
 * Tests submit on loan, prepayment and daily application bills in one seeded store: the payer
 * department and company filled on loan bills, the unpaid amounts of expense rows, and that each
 * bill type gets only its own submit checks.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class LoanBillSubmitOpTest {
    @Before
    public void loadBills() {
        Store.clear();
        // Org 3 sits under 2, which sits under company 1, and user 10 works in department 3; bill
        // 20 pays a user, bill 21 a supplier.
        Store.loadJson("{\"bos_org\": [{\"id\": 1, \"iscompany\": true}, {\"id\": 2, \"parent\": 1}, {\"id\": 3, \"parent\": 2}],"
                + "\"bos_user\": [{\"id\": 10, \"entryentity\": [{\"dpt\": 3}]}],"
                + "\"er_dailyloanbill\": [{\"id\": 20, \"payertype\": \"bos_user\", \"approveamount\": 100,"
                + " \"expenseentryentity\": [{\"wbsrcbillid\": 70, \"expeapprovecurramount\": 100}],"
                + " \"accountentry\": [{\"payer\": 10, \"receiveamount\": 100}]},"
                + "{\"id\": 21, \"payertype\": \"bd_supplier\", \"payerdeptid\": 3}],"
                + "\"er_prepaybill\": [{\"id\": 30, \"approveamount\": 100, \"contractentry\": [{\"contractcurrwriteoff\": 50, \"concurrcanloanamount\": 80}]},"
                + "{\"id\": 31, \"contractentry\": [{\"contractcurrwriteoff\": 90, \"concurrcanloanamount\": 80}]}],"
                + "\"er_dailyapplybill\": [{\"id\": 40, \"isadvance\": true}, {\"id\": 41, \"isadvance\": false, \"approveamount\": 100}]}");
    }

    private static OperationResult submit(String entity, long pk) {
        return OperationServiceHelper.executeOperate("submit", entity, new Object[]{pk}, OperateOption.create());
    }

    @Test
    public void submitFillsPayerDeptAndCompanyAndNonPayAmounts() {
        assertTrue(submit("er_dailyloanbill", 20L).isSuccess());

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(20L, "er_dailyloanbill");
        // Department 3 comes from the payer user's entry, and company 1 is the company above it in
        // the org tree.
        assertEquals(3L, bill.getLong("payerdeptid"));
        assertEquals(1L, bill.getLong("payercompid"));
        assertEquals(0, bill.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("expnonpayamount").compareTo(new BigDecimal(100)));
        assertTrue(submit("er_dailyloanbill", 21L).isSuccess());
        // For a supplier payer the department ends up 0, even though bill 21 was seeded with 3.
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(21L, "er_dailyloanbill").getLong("payerdeptid"));
    }

    @Test
    public void eachValidatorChecksOnlyItsOwnBillType() {
        // A write-off of 50 within 80 passes; bill 31's 90 over 80 is reported for row 1.
        assertTrue(submit("er_prepaybill", 30L).isSuccess());
        assertEquals("合同明细第1行核销金额不能大于合同可关联金额。", submit("er_prepaybill", 31L).getMessage());
        // An application bill without advance needs no receiving rows; one marked isadvance
        // without them is refused.
        assertTrue(submit("er_dailyapplybill", 41L).isSuccess());
        OperationResult result = submit("er_dailyapplybill", 40L);
        assertFalse(result.isSuccess());
        assertEquals("预借款的申请单请填写收款信息。", result.getMessage());
    }
}
