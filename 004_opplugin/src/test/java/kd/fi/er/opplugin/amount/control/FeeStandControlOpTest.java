/*
 * Runs the submit operation of daily reimbursement bills against a store seeded from JSON to test
 * fee standard control: amounts over the standard, the per-month use count and required
 * dimensions. submit() clears the store, seeds the reference data, the given bills and two company
 * parameters, then submits bill 1; the other bills only count as earlier use.
 */
package kd.fi.er.opplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FeeStandControlOpTest {
    /**
     * Expense row template whose approved amount String.format fills in; in these tests 300 is
     * over the standard and 200 is not.
     */
    private static final String ROW = "{\"expenseitem\": 70, \"entrycurrency\": 100, \"reimburselevel\": 80, \"city\": 90,"
            + " \"feestandid\": 200, \"expeapproveamount\": %s, \"controlamt\": 200}";
    /**
     * Shared reference data; its final %s receives the joined bills.
     */
    private static final String DATA = "\"bos_org\": [{\"id\": 1}], \"bos_user\": [{\"id\": 10}], \"bd_currency\": [{\"id\": 100}],"
            + "\"er_reimburselevel\": [{\"id\": 80}], \"er_city\": [{\"id\": 90}],"
            + "\"er_expenseitemedit\": [{\"id\": 70, \"isreimburseamountctl\": \"3\"}],"
            + "\"er_standard_dimension\": [{\"id\": 50, \"number\": \"city\"}],"
            + "\"er_standard_type\": [{\"id\": 60, \"number\": \"meetting\", \"dimension\": [50]}],"
            + "\"er_standard\": [{\"id\": 200, \"createorg\": 1, \"ctlnumber\": 1, \"ctlperiod\": \"month\"}],"
            + "\"er_dailyreimbursebill\": [%s]";

    private static String bill(long id, String billNo, String status, String bizdate, String... rows) {
        return String.format("{\"id\": %d, \"billno\": \"%s\", \"billstatus\": \"%s\", \"company\": 1, \"creator\": 10, \"applier\": 10,"
                + " \"reimbursetype\": \"meetting\", \"bizdate\": \"%s\", \"expenseentryentity\": [%s]}", id, billNo, status, bizdate, String.join(",", rows));
    }

    /**
     * controlType becomes the feestandardcontroltype parameter: the tests pass 3 where
     * over-standard findings are only warnings and 1 where they stop the submit.
     */
    private static OperationResult submit(String controlType, String... bills) {
        Store.clear();
        Store.loadJson("{" + String.format(DATA, String.join(",", bills)) + ", \"er_emparameter\": [{\"company\": 1, \"key\": \"feestandardcontrol\", \"value\": \"1\"},"
                + " {\"company\": 1, \"key\": \"feestandardcontroltype\", \"value\": \"" + controlType + "\"}]}");
        return OperationServiceHelper.executeOperate("submit", "er_dailyreimbursebill", new Object[]{1L}, OperateOption.create());
    }

    /**
     * Completed bills R2 and R3 with 100 each, dated in bill 1's month and in the month before.
     */
    private static final String[] USED_THIS_MONTH_AND_LAST = {
            bill(2, "R2", "C", "2026-12-01", String.format(ROW, 100)),
            bill(3, "R3", "C", "2026-11-30", String.format(ROW, 100))};

    @Test
    public void overStandardAndUsedCountAreWarningsWhenTheCompanyOnlyWarns() {
        OperationResult result = submit("3", bill(1, "R1", "A", "2026-12-10", String.format(ROW, 300)), USED_THIS_MONTH_AND_LAST[0], USED_THIS_MONTH_AND_LAST[1]);

        assertTrue(result.isSuccess());
        // Only R2 is listed as used, the bill from the same month as bill 1.
        assertEquals("第[1]行已超费用标准\n第[1]行已超费用控制次数，已使用单据：[R2]", result.getValidateResult().getMessage());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(1L, "er_dailyreimbursebill");
        // A warning still saves the over flags on the bill and on row 1.
        assertTrue(saved.getBoolean("stdover"));
        assertTrue(saved.getDynamicObjectCollection("expenseentryentity").get(0).getBoolean("isover"));
    }

    @Test
    public void overStandardStopsSubmitOtherwise() {
        OperationResult result = submit("1", bill(1, "R1", "A", "2026-12-10", String.format(ROW, 300)));
        assertFalse(result.isSuccess());
        assertEquals("第[1]行已超费用标准", result.getMessage());

        // At 200, with only last month's bill as earlier use, submit passes and stdover stays
        // false.
        assertTrue(submit("1", bill(1, "R1", "A", "2026-12-10", String.format(ROW, 200)), USED_THIS_MONTH_AND_LAST[1]).isSuccess());
        assertFalse(BusinessDataServiceHelper.loadSingle(1L, "er_dailyreimbursebill").getBoolean("stdover"));
    }

    @Test
    public void dimensionsMustBeFilledAndRowsUnique() {
        // Without city, a dimension of the meetting standard type is left empty.
        String noCity = String.format(ROW, 100).replace("\"city\": 90,", "");
        assertEquals("第[1]行，请填写“城市”", submit("1", bill(1, "R1", "A", "2026-12-10", noCity)).getMessage());
        // Rows with the same dimensions are reported together even when their amounts differ.
        assertEquals("[1,2]行维度重复，请合并成一行或修改至少一个维度",
                submit("1", bill(1, "R1", "A", "2026-12-10", String.format(ROW, 100), String.format(ROW, 50))).getMessage());
    }
}
