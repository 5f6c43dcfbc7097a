package kd.fi.er.opplugin.daily;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 核定中止操作插件
 *
 */
public class ErConfirmStopReimOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(ErConfirmStopReimOp.class);

    /**
     * Adds the keys of every field the later handlers read or set, so that each bill is loaded
     * with them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 实付金额,未还款金额,单据状态
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("payamount");
        fieldKeys.add("notpayamount");
        fieldKeys.add("billstatus");
        fieldKeys.add("expenseentryentity");
        fieldKeys.add("expeapprovecurramount");
        fieldKeys.add("expnonpayamount");

        fieldKeys.add("orireceiveamount");

        fieldKeys.add("receiveamount");

        fieldKeys.add("approveamount");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            BigDecimal payedAmount = dataEntity.getBigDecimal("payamount");
            BigDecimal notPayAmount = dataEntity.getBigDecimal("notpayamount");
            BigDecimal applyAmount = dataEntity.getBigDecimal("approveamount");
            // This check runs before any status change, and the thrown exception ends the loop, so
            // later bills in the batch are not processed; for example, approveamount 200 with
            // payamount 300 throws.
            if (applyAmount.compareTo(payedAmount) < 0) {
                throw new KDBizException(
                        ResManager.loadKDString("核定金额不允许小于已付金额。", "ErConfirmStopReimOp_0", "fi-er-opplugin", new Object[0]));
            }
            // 实付金额与未还款金额均为0
            if (payedAmount.compareTo(BigDecimal.ZERO) == 0 && notPayAmount.compareTo(BigDecimal.ZERO) == 0) {
                dataEntity.set("billstatus", "I");
                // 实付金额>0 且未还款金额=0
            } else if (payedAmount.compareTo(BigDecimal.ZERO) > 0 && notPayAmount.compareTo(BigDecimal.ZERO) == 0) {
                dataEntity.set("billstatus", "G");
            }
            // 预付单重算未付金额
            if (ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName())) {
                PublicBillUtil.calNonpayAmount(dataEntity);
            }
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StopReimValidator());
    }

    /**
     * 校验核定金额等于收款信息分录行累计收款金额
     */
    static class StopReimValidator extends AbstractValidator{

        /**
         * Sums receiveamount over all accountentry rows, starting from zero, and compares the
         * total with approveamount using compareTo, so 500 and 500.00 still match. Rows of 200 and
         * 300 pass for an approved 500, while an empty entry sums to 0 and fails unless the
         * approved amount is 0. Each mismatching bill gets its own error, and the loop goes on to
         * the next bill.
         */
        @Override
        public void validate() {
            ExtendedDataEntity[] billsExtendedDataEntity = this.getDataEntities();
            for (ExtendedDataEntity billExtendedDataEntity : billsExtendedDataEntity) {
                DynamicObject bill = billExtendedDataEntity.getDataEntity();

                BigDecimal payAmount = bill.getBigDecimal("approveamount");
                DynamicObjectCollection accEntry = bill.getDynamicObjectCollection("accountentry");

                BigDecimal accEntryTotalPayAmount = accEntry.stream().map(row -> row.getBigDecimal("receiveamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                if(payAmount.compareTo(accEntryTotalPayAmount) != 0){
                    this.addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("收款信息分录累计金额不等于付现金额。",
                            "ReimburseBillSubmitValidator_5", "fi-er-opplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            String billstatus = dataEntity.getString("billstatus");
            if ("G".equals(billstatus)) {
                // Builds a one-element array holding this bill's primary key, so the write-back
                // operation runs once per bill rather than once for the whole batch.
                Object[] pKids = Arrays.stream(new DynamicObject[]{dataEntity}).map(v -> v.getPkValue())
                        .toArray(Object[]::new);
                logger.info("出纳集成,预付单/借款单反写合同付款条目开始,预付单/借款单ids:" + Arrays.toString(pKids));
                OperateOption option = OperateOption.create();
                if (ErEntityTypeUtils.isDailyLoanBill(dataEntity.getDataEntityType().getName())) {
                    OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill",
                            "er_dailyloanbill", pKids, option);
                    // A failed write-back is only logged with its validation message; no exception
                    // is raised here, so the other bills are still written back.
                    if (operationResult.isSuccess()) {
                        logger.info("出纳集成,借款单反写合同付款条目成功!");
                    } else {
                        ValidateResultCollection validateResult = operationResult.getValidateResult();
                        logger.info("出纳集成,借款单反写合同付款条目失败,原因:" + validateResult.getMessage());
                    }
                } else if (ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName())) {
                    OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill",
                            "er_prepaybill", pKids, option);
                    if (operationResult.isSuccess()) {
                        logger.info("出纳集成,预付单反写合同付款条目成功!");

                    } else {
                        ValidateResultCollection validateResult = operationResult.getValidateResult();
                        logger.info("出纳集成,预付单反写合同付款条目失败,原因:" + validateResult.getMessage());
                    }
                }
            }

        }
    }
}
