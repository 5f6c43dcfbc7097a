/*
 * Submits repayment bills and checks the messages from the payer bank check and the linked receipt
 * checks. The store is reset before each test with one company whose repayrelatereceive parameter
 * is 1, an enabled bank 5, a disabled bank 6, and receipts 80, 81, 82 and 84 that differ in
 * status, confirmation and local amount; receipt 83 is not seeded. messages returns an empty
 * string on success, or else the joined messages, which are compared as text.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class payerBankCheckTest {
    @Before
    public void loadBills() {
        Store.clear();
        Store.loadJson("{\"bos_org\": [{\"id\": 1}],"
                + "\"er_emparameter\": [{\"company\": 1, \"key\": \"repayrelatereceive\", \"value\": \"1\"}],"
                + "\"bd_finorginfo\": [{\"id\": 5, \"enable\": true}, {\"id\": 6, \"enable\": false}],"
                + "\"cas_recbill\": [{\"id\": 80, \"billno\": \"SK-80\", \"billstatus\": \"D\", \"confirmlogo\": true, \"localamt\": 100},"
                + " {\"id\": 81, \"billno\": \"SK-81\", \"billstatus\": \"C\", \"confirmlogo\": true, \"localamt\": 50},"
                + " {\"id\": 82, \"billno\": \"SK-82\", \"billstatus\": \"D\", \"confirmlogo\": false, \"localamt\": 50},"
                + " {\"id\": 84, \"billno\": \"SK-84\", \"billstatus\": \"D\", \"confirmlogo\": true, \"localamt\": 100}],"
                + "\"er_repaymentbill\": ["
                + "{\"id\": 1, \"billno\": \"HK-1\", \"company\": 1, \"payerbank\": 5, \"approveamount\": 100.05,"
                + " \"recentry\": [{\"recbillno\": \"SK-80\", \"recbillid\": 80, \"actrecamt\": 90}]},"
                + "{\"id\": 2, \"billno\": \"HK-2\", \"company\": 1, \"payerbank\": 6},"
                + "{\"id\": 3, \"billno\": \"HK-3\", \"company\": 1, \"recentry\": [{\"recbillno\": \"SK-81\", \"recbillid\": 81}]},"
                + "{\"id\": 4, \"billno\": \"HK-4\", \"company\": 1, \"recentry\": [{\"recbillno\": \"SK-82\", \"recbillid\": 82}]},"
                + "{\"id\": 6, \"billno\": \"HK-6\", \"company\": 1, \"recentry\": [{\"recbillno\": \"SK-83\", \"recbillid\": 83}]},"
                + "{\"id\": 7, \"billno\": \"HK-7\", \"company\": 1, \"approveamount\": 80,"
                + " \"recentry\": [{\"recbillno\": \"SK-84\", \"recbillid\": 84, \"actrecamt\": 80}]}]}");
    }

    private static String messages(String opKey, Object... pks) {
        OperationResult result = OperationServiceHelper.executeOperate(opKey, "er_repaymentbill", pks, OperateOption.create());
        return result.isSuccess() ? "" : result.getMessage();
    }

    @Test
    public void submitChecksBankAndLinkedReceipts() {
        // Bill 1 is expected to pass with an approved 100.05 against receipt 80's local amount of
        // 100. Bill 2 fails only on its disabled bank.
        assertEquals("", messages("submit", 1L));
        assertEquals("付款银行已禁用。", messages("submit", 2L));
        // split with limit 2 drops the first line. The rest shows bill 2 also failing for having
        // no linked receipt, and bill 3 failing for receipt 81 in status C.
        assertEquals("还款单未关联收款单，请先关联收款单。\n关联收款单（SK-81）不是已收款状态，请重新关联收款单。",
                messages("approveandsubmit", 2L, 3L).split("\n", 2)[1]);
    }

    @Test
    public void everyBillOfTheBatchIsChecked() {
        // Bill 5 links receipt 80, which bill 1 already links, so the expected message names HK-1.
        Store.loadJson("{\"er_repaymentbill\": [{\"id\": 5, \"billno\": \"HK-5\", \"recentry\": [{\"recbillno\": \"SK-80\", \"recbillid\": 80}]}]}");
        // One message is expected per bill, in batch order 5, 7, 6, 4, 3, 2. Bill 7 approves 80
        // while receipt 84's local amount is 100. startsWith allows further text after the last
        // message.
        assertTrue(messages("submit", 5L, 7L, 6L, 4L, 3L, 2L).startsWith("关联收款单（SK-80）已被还款单（HK-1）关联，请重新关联收款单。\n"
                + "还款总金额（本位币）不等于收款总金额（本位币）。\n关联收款单（SK-83）不存在，请重新关联收款单。\n"
                + "关联收款单（SK-82）未认款，请重新关联收款单。\n关联收款单（SK-81）不是已收款状态，请重新关联收款单。\n付款银行已禁用。"));
    }
}
