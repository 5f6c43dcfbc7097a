/*
 * Extends the loan and reimbursement write-back for the daily loan bill when cashier payments come
 * back. After the base write-back it copies paid and unpaid totals onto the loan bill and extends
 * the field list the base class loads. It blocks cancelling a payment once the loan has downstream
 * er_ bills. After the loan bills are saved it runs a wbsourcebill operation on them.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 出纳集成借款单反写服务类
 */
public class DailyLoanBillWriteBackService extends LoanAndReimBillWriteBackService{

    private static Log logger = LogFactory.getLog(DailyLoanBillWriteBackService.class);
    @Override
    public void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount,
                                    DynamicObjectCollection collection) {
        // The base write-back runs first. The paid and not-paid totals from
        // getTotalPayedAndNotPayAmount over the same collection are then set on the source bill.
        super.writeBackBillAmount(sourceBill, amount, collection);
        Map<String, BigDecimal> result = getTotalPayedAndNotPayAmount(collection);
        sourceBill.set("payamount", result.get("payedamount"));
        sourceBill.set("balanceamount",  result.get("payedamount"));
        // 已付款，未报销金额
        sourceBill.set("notpayamount", result.get("notpayamount"));
    }

    @Override
    public String getSelectFileds() {
        // Each of this class's fields is followed by a comma, so appending the base list gives
        // "balanceamount,repaymentdate,...,approveamount," followed by the base fields.
        char split = ',';
        StringBuilder sb = new StringBuilder();
        sb.append("balanceamount").append(split);
        sb.append("repaymentdate").append(split);
        sb.append("bizdate").append(split);
        // 费用承担公司
        sb.append("company").append(split);
        sb.append("payamount").append(split);
        // 借款金额
        sb.append("approveamount").append(split);

        sb.append(super.getSelectFileds());
        return sb.toString();
    }

    @Override
    protected boolean isCancePay(String srcEntityName, DynamicObject srcBill, Object targetPk) {
        // Only a cancellation that the base class already allows is checked further; a refusal
        // from the base class is returned unchanged.
        boolean isCance = super.isCancePay(srcEntityName, srcBill, targetPk);
        if (!isCance) {
            return isCance;
        }
        // 借款单已有下游费用类单据时，不允许取消付款或退票
        Object srcBillPk = srcBill.getPkValue();
        // The cast requires the loan bill's primary key to be a Long. Downstream bills come back
        // grouped by entity number, and any number starting with er_ stops the cancel and records
        // one error keyed by the payment's key.
        Map<String, HashSet<Long>> sourceBillMap =  BFTrackerServiceHelper.findTargetBills(srcEntityName, new Long[]{(Long)srcBillPk});
        Set<String> tarEntityNumSet =  sourceBillMap.keySet();
        for (String entityNum: tarEntityNumSet) {
            if (entityNum.startsWith("er_")) {
                isCance = false;
                addErrorCode(String.valueOf(targetPk), ResManager.loadKDString("该笔付款关联的借款单已发生报销或还款业务，不允许取消付款或退票",
                        "DailyLoanBillWriteBackService_0", "fi-er-mservice", new Object[0]));
                break;
            }
        }
        return isCance;
    }

    @Override
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
        Object[] pKids = Arrays.stream(sourceBills).map(v -> v.getPkValue()).toArray();
        logger.info("出纳集成借款单反写立项单条目开始,借款单ids:" + Arrays.toString(pKids));
        // 反写借款单后，需要反写立项单条目
        OperateOption option = OperateOption.create();
        // A failed operation is only logged; the method neither throws nor reports it to the
        // caller.
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "wbsourcebill",
                "er_dailyloanbill", pKids, option);
        if (operationResult.isSuccess()) {
            logger.info("出纳集成,借款单反写立项单条目成功!");
        } else {
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            logger.info("出纳集成,借款单反写立项单条目失败,原因:" + validateResult.getMessage());
        }
        logger.info("出纳集成,借款单反写立项单条目结束!");
    }
}
