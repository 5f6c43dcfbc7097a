package example;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Does the host's part for one job: loads a loan bill that was repaid by hand, cancels the manual
 * repayment through the bill's operation and prints the bill afterwards.
 */
public class Example {
    public static void main(String[] args) {
        Store.loadResource("example-data.json");
        OperationResult result = OperationServiceHelper.executeOperate("cancelmanualrepay", "er_dailyloanbill",
                new Object[]{1001L}, OperateOption.create());
        System.out.println("cancel manual repayment: " + result);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1001L, "er_dailyloanbill");
        System.out.println("status " + bill.getString("billstatus") + ", manual repay " + bill.getBoolean("ismanualrepay")
                + ", balance " + bill.getBigDecimal("balanceamount") + ", returned " + bill.getBigDecimal("returnedamount"));
        for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
            System.out.println("  row " + row.getInt("seq") + ": balance " + row.getBigDecimal("expebalanceamount")
                    + ", repaid " + row.getBigDecimal("experepayamount"));
        }
    }
}
