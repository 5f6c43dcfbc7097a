/*
 * Saves contract bills and compares the failure message text with the checks the save is expected
 * to make. Before each test, the store is reset with payment type 1 and expense item 2 as
 * referenced data, plus contracts that each break particular rules. save returns an empty string
 * on success and the result message otherwise, so one assertion can cover the messages of a whole
 * batch, joined by newlines.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ContractToChangeBillOpTest {
    /**
     * Shared by every payment plan row; paymenttypeid 1 and expenseitem 2 point at the rows seeded
     * for those entities.
     */
    private static final String PLAN_ROW = "\"paymenttypeid\": 1, \"payterms\": \"30 days\", \"expenseitem\": 2, \"orientryamount\": 1,";

    @Before
    public void loadContracts() {
        Store.clear();
        Store.loadJson("{\"er_paymenttype\": [{\"id\": 1}], \"er_expenseitemedit\": [{\"id\": 2}],"
                + "\"er_contractbill\": ["
                + "{\"id\": 10, \"billno\": \"HT-10\", \"detailtype\": \"biztype_applybill\", \"paybyrata\": true, \"contractamount\": 1000,"
                + " \"termentry\": [{\"itemcode\": \"T1\", \"itemname\": \"Pay\"}, {\"itemcode\": \"T2\", \"itemname\": \"Deliver\"}],"
                + " \"projectentryentity\": [{\"entrycontractamount\": 1000, \"projectcanamount\": 1000}],"
                + " \"expenseentryentity\": [{" + PLAN_ROW + " \"expenseamount\": 300, \"paypercent\": 30},"
                + " {" + PLAN_ROW + " \"expenseamount\": 700, \"paypercent\": 70}]},"
                + "{\"id\": 11, \"billno\": \"HT-11\", \"detailtype\": \"biztype_applybill\","
                + " \"termentry\": [{\"itemcode\": \"T1\"}, {\"itemcode\": \"T1\"}]},"
                + "{\"id\": 12, \"billno\": \"HT-12\", \"detailtype\": \"biztype_applybill\", \"paybyrata\": true, \"contractamount\": 1000,"
                + " \"projectentryentity\": [{\"entrycontractamount\": 1200, \"projectcanamount\": 1000}],"
                + " \"expenseentryentity\": [{" + PLAN_ROW + " \"expenseamount\": 900, \"paypercent\": 100}]},"
                + "{\"id\": 14, \"billno\": \"HT-14\", \"detailtype\": \"biztype_applybill\", \"paybyrata\": true,"
                + " \"expenseentryentity\": [{" + PLAN_ROW + " \"expenseamount\": 100, \"paypercent\": 50}]},"
                + "{\"id\": 13, \"billno\": \"HT-10\", \"detailtype\": \"biztype_applybill\","
                + " \"expenseentryentity\": [{" + PLAN_ROW + " \"expenseamount\": 100}, {\"payterms\": \"none\"}]},"
                + "{\"id\": 20, \"billno\": \"HT-20\", \"availableamount\": 300},"
                + "{\"id\": 21, \"billno\": \"HT-20-BG\", \"detailtype\": \"biztype_changebill\", \"changetype\": \"A\", \"availableamount\": 900,"
                + " \"expenseentryentity\": [{\"wbsrcbillid\": 20, " + PLAN_ROW + " \"itemfrom\": \"1\", \"currexpenseamount\": -500}]}]}");
    }

    private static String save(Object... pks) {
        OperationResult result = OperationServiceHelper.executeOperate("save", "er_contractbill", pks, OperateOption.create());
        return result.isSuccess() ? "" : result.getMessage();
    }

    @Test
    public void savesCompleteApplyBill() {
        // Bill 13 was seeded with the number HT-10, so it is given its own number first. Bill 10
        // has plan rows 300 + 700 = 1000 at 30 + 70 = 100 percent and a project row within its
        // 1000 limit.
        Store.loadJson("{\"er_contractbill\": [{\"id\": 13, \"billno\": \"HT-13\"}]}");
        assertEquals("", save(10L));
    }

    @Test
    public void checksEveryBillOfTheSave() {
        // Bill 11 repeats term code T1 and has no plan. Bill 12's plan totals 900 against a
        // contract amount of 1000, and its project row asks 1200 against 1000. Bill 14 pays 50
        // percent. Bill 13's second plan row has no payment type. Bills 13 and 10 share HT-10, so
        // that message appears twice. The messages are grouped by check, not by bill order.
        assertEquals("合同条款的条款编码\"T1\"重复。\n请填写\"付款计划\"。\n"
                + "付款计划分录含税金额合计不等于单头合同金额。\n付款比例合计必须等于百分之100,请先修改付款比例。\n"
                + "请填写\"付款计划\"第2行:\"付款类型\"。\n"
                + "项目信息第1行的金额超出项目可用额度。\n"
                + "合同编号（HT-10）已存在。\n合同编号（HT-10）已存在。", save(11L, 12L, 14L, 13L, 10L));
    }

    @Test
    public void changeMayNotExceedContractAvailableAmount() {
        // Change bill 21 carries a row of -500 tied to contract 20. The test expects failure while
        // contract 20 has 300 available and success once that is raised to 600, two values that
        // bracket 500.
        assertEquals("变更金额本位币合计不允许超出合同台账可用金额。", save(21L));
        Store.loadJson("{\"er_contractbill\": [{\"id\": 20, \"billno\": \"HT-20\", \"availableamount\": 600}]}");
        assertTrue(save(21L).isEmpty());
    }
}
