/*
 * Submits daily reimbursement bills under each write-off check setting and checks which ones the
 * submit operation accepts. Every call to submit clears the store and reloads the same three bills
 * plus one er_emparameter row whose loanchecktype value is the setting under test, so no call sees
 * changes left by another. The tests then read the result's success flag or its message.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ReimSubmitCheckAmountValidatorTest {
    private static final String BILLS = "\"bos_org\": [{\"id\": 1}], \"bos_user\": [{\"id\": 10}],"
            + "\"bd_currency\": [{\"id\": 100, \"name\": \"人民币\"}, {\"id\": 101, \"name\": \"美元\"}],"
            + "\"er_dailyreimbursebill\": ["
            + "{\"id\": 1, \"company\": 1, \"creator\": 10, \"writeoffapply\": [{\"applycurrency\": 100, \"reimbursedamount\": 80, \"reimbursedcurramount\": 80}],"
            + " \"expenseentryentity\": [{\"entrycurrency\": 100, \"expeapproveamount\": 50, \"expeapprovecurramount\": 50},"
            + " {\"entrycurrency\": 100, \"expeapproveamount\": 50, \"expeapprovecurramount\": 50}]},"
            + "{\"id\": 2, \"company\": 1, \"creator\": 10, \"writeoffapply\": [{\"applycurrency\": 100, \"reimbursedamount\": 120, \"reimbursedcurramount\": 120}],"
            + " \"expenseentryentity\": [{\"entrycurrency\": 100, \"expeapproveamount\": 100, \"expeapprovecurramount\": 100}]},"
            + "{\"id\": 3, \"company\": 1, \"creator\": 10, \"writeoffapply\": [{\"applycurrency\": 101, \"reimbursedamount\": 10, \"reimbursedcurramount\": 70}],"
            + " \"expenseentryentity\": [{\"entrycurrency\": 100, \"expeapproveamount\": 100, \"expeapprovecurramount\": 100}]}]";

    /**
     * Reloading before every submit matters because a successful submit may change bill 1 or 3 in
     * the store; pk picks one of the three bills.
     */
    private static OperationResult submit(String checkType, long pk) {
        Store.clear();
        Store.loadJson("{" + BILLS + ", \"er_emparameter\": [{\"company\": 1, \"key\": \"loanchecktype\", \"value\": \"" + checkType + "\"}]}");
        return OperationServiceHelper.executeOperate("submit", "er_dailyreimbursebill", new Object[]{pk}, OperateOption.create());
    }

    @Test
    public void writeOffPerCurrencyMayNotExceedApprovedAmounts() {
        // Under setting 1, bill 1 writes off 80 in currency 100 against approved rows of 50 + 50 =
        // 100 in that currency and passes. Bill 2 writes off 120 against 100. Bill 3 writes off in
        // currency 101, which no expense row uses.
        assertTrue(submit("1", 1L).isSuccess());
        assertEquals("关联申请的冲销金额汇总合计小于等于费用明细核定金额汇总合计，请修改后再提交。", submit("1", 2L).getMessage());
        assertEquals("关联申请的美元币别不在费用明细中，不能冲销", submit("1", 3L).getMessage());
    }

    @Test
    public void writeOffInBaseCurrencyComparesTotals() {
        // Setting 2 compares base-currency totals. Bill 3 converts to 70 against 100 and passes
        // even though its currency differs, while bill 2 still has 120 against 100. Setting 0 lets
        // bill 2 through.
        assertTrue(submit("2", 3L).isSuccess());
        assertEquals("关联申请的冲销金额（本位币）汇总合计大于费用明细核定金额（本位币）汇总合计，请修改后再提交。", submit("2", 2L).getMessage());
        assertTrue(submit("0", 2L).isSuccess());
    }
}
