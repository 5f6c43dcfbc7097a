/*
 * Submits public reimbursement bills to check that the payee-account, write-off, contract-amount
 * and on-way checks run together and report in one message.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PublicReimBillSubmitOpTest {
    @Test
    public void submitRunsTheFourChecks() {
        Store.clear();
        // Contract 60 and project application 70 each have 100 available.
        Store.loadJson("{\"er_contractbill\": [{\"id\": 60, \"billno\": \"HT-60\", \"availableamount\": 100}],"
                + "\"er_applyprojectbill\": [{\"id\": 70, \"billno\": \"XM-70\", \"availableamount\": 100}],"
                + "\"er_publicreimbursebill\": ["
                + "{\"id\": 1, \"writeoffmoney\": 100, \"expenseentryentity\": [{\"currexpenseamount\": 100, \"expeapprovecurramount\": 100,"
                + " \"wbsrcbillid\": 70, \"wbsrcbilltype\": \"er_applyprojectbill\"}],"
                + " \"accountentry\": [{\"receiveamount\": 0}], \"contractentry\": [{\"contractsid\": 60, \"contractnonpayamount\": 100}]},"
                + "{\"id\": 2, \"writeoffmoney\": 150, \"expenseentryentity\": [{\"currexpenseamount\": 120, \"expeapprovecurramount\": 120,"
                + " \"wbsrcbillid\": 70, \"wbsrcbilltype\": \"er_applyprojectbill\"}],"
                + " \"accountentry\": [{\"receiveamount\": 20}], \"contractentry\": [{\"contractsid\": 60, \"contractnonpayamount\": 60},"
                + " {\"contractsid\": 60, \"contractnonpayamount\": 60}]},"
                + "{\"id\": 3, \"frameworkcontract\": true, \"contractentry\": [{\"contractsid\": 60, \"contractnonpayamount\": 500}]}]}");

        // Bill 1 stays within every limit, and bill 3 is a framework contract, so its 500 on
        // contract 60 is never compared.
        assertTrue(OperationServiceHelper.executeOperate("submit", "er_publicreimbursebill", new Object[]{1L, 3L}, OperateOption.create()).isSuccess());

        // Bill 2 breaks all four checks: a receiving row of 20 without account, a write-off of 150
        // over expense 120, two contract rows of 60 totalling 120, and 120 on application 70.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "er_publicreimbursebill", new Object[]{2L}, OperateOption.create());

        // The four messages are joined by newlines in this order.
        assertEquals("收款信息第1行请填写收款账户。\n冲销借款金额不能大于报销金额。\n关联合同（HT-60）金额本位币合计不允许超出合同台账可用金额。\n"
                + "关联项目申请（XM-70）的在途金额超出其可用金额。", result.getMessage());
    }
}
