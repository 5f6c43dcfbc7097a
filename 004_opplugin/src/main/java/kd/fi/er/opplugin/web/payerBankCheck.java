/*
 * Validates repayment bills before an operation. For each bill it first flags a disabled payer
 * bank, then requires linked receipt rows when a per-company parameter is on and the operation key
 * matches. Each linked receipt is then checked in order: not linked by another repayment bill,
 * exists, has status "D", and has its confirm flag set. The first failing check ends that bill's
 * remaining checks. If every row passes, verifyBillCanbeSubmit compares the bill's approved amount
 * with the summed receipt amounts; errors are collected per bill, so one failing bill does not
 * stop the batch.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

class payerBankCheck extends AbstractValidator {  // 校验付款银行停用及还款关联收款
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = getDataEntities();
        // The label lets a failing receipt row abandon the rest of this bill, including the amount
        // check, and move straight to the next bill.
        nextBill: for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject payerbank = dataEntity.getDataEntity().getDynamicObject("payerbank");
            // A bill with no payer bank passes this check; a disabled bank adds an error, but the
            // remaining checks still run for the same bill.
            if (payerbank != null && !payerbank.getBoolean("enable")) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("付款银行已禁用。",
                                "ErReapymentSubmitOp_0", "fi-er-opplugin", new Object[0]));
            }
            Long companyId = ErCommonUtils.getPk(dataEntity.getDataEntity().get("company"));
            DynamicObjectCollection recentryCollectoin = dataEntity.getDataEntity().getDynamicObjectCollection("recentry");

            // 启用还款关联收款参数时，提交并审核必须关联收款单
            int entryRowCount = (!recentryCollectoin.isEmpty()) ? recentryCollectoin.size() : 0;
            // The missing-receipt error applies only when the company's parameter is on and the
            // operation key is exactly "approveandsubmit"; any other operation on a bill with no
            // rows passes.
            if (SystemParamterUtil.getRepayRelateReceive(companyId) && StringUtils.equals("approveandsubmit",getOperateKey()) && entryRowCount < 1) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("还款单未关联收款单，请先关联收款单。",
                                "ErRepayMentBillPlugin_5", "fi-er-formplugin", new Object[0]));
                // The remaining checks of this bill are skipped; later bills of the batch are still
                // checked.
                continue;
            }

            if (entryRowCount >= 1) {
                for (int i = 0; i < recentryCollectoin.size(); i++) {
                    String recbillno = recentryCollectoin.get(i).getString("recbillno");
                    // 校验收款单是否已被其他还款单关联
                    Long billid = (Long) dataEntity.getDataEntity().getPkValue();
                    // Excluding the bill's own id keeps the bill from matching itself when it is
                    // validated again after saving; any other repayment bill holding the same
                    // receipt number counts as a conflict.
                    QFilter qFilter = new QFilter("recentry.recbillno", "=", recbillno).and("id", "!=", billid);
                    System.out.println("---qFilter---" + qFilter);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("er_repaymentbill", "id,billno", new QFilter[]{qFilter});
                    if (dynamicObject != null) {
                        String msg = String.format(ResManager.loadKDString(
                                String.format("关联收款单（%1$s）已被还款单（%2$s）关联，请重新关联收款单。", recbillno, dynamicObject.getString("billno")),
                                "ErRepayMentBillPlugin_8", "fi-er-formplugin", new Object[0]));
                        addErrorMessage(dataEntity, msg);
                        continue nextBill;
                    }
                    // 校验收款单
                    long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                    // The receipt is loaded by the row's stored id rather than by its number, so a
                    // row whose id no longer resolves fails here even if the number looks valid.
                    DynamicObject casRecbill = BusinessDataServiceHelper.loadSingle(recbillid, "cas_recbill");
                    if (casRecbill == null) {
                        String msg = String.format(ResManager.loadKDString(
                                String.format("关联收款单（%1$s）不存在，请重新关联收款单。", recbillno),
                                "ErRepayMentBillPlugin_10", "fi-er-formplugin", new Object[0]));
                        addErrorMessage(dataEntity, msg);
                        continue nextBill;
                    }
                    // Only receipts whose billstatus is exactly "D" pass; any other status value,
                    // including null, rejects the bill.
                    if (casRecbill != null && !("D".equals(casRecbill.getString("billstatus")))) {
                        String msg = String.format(ResManager.loadKDString(
                                String.format("关联收款单（%1$s）不是已收款状态，请重新关联收款单。", recbillno),
                                "ErRepayMentBillPlugin_9", "fi-er-formplugin", new Object[0]));
                        addErrorMessage(dataEntity, msg);
                        continue nextBill;
                    }

                    if (casRecbill != null && !casRecbill.getBoolean("confirmlogo")) {
                        String msg = String.format(ResManager.loadKDString(
                                String.format("关联收款单（%1$s）未认款，请重新关联收款单。", recbillno),
                                "ErRepayMentBillPlugin_11", "fi-er-formplugin", new Object[0]));
                        addErrorMessage(dataEntity, msg);
                        continue nextBill;
                    }
                }
                // Reached only when every row passed all four receipt checks.
                if (!verifyBillCanbeSubmit(dataEntity)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("还款总金额（本位币）不等于收款总金额（本位币）。",
                                    "ErRepayMentBillPlugin_6", "fi-er-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Returns true when the bill's approveamount is within 0.1 of the summed receipt amounts; an
     * empty receipt collection always returns false.
     */
    private boolean verifyBillCanbeSubmit(ExtendedDataEntity dataEntity) {
        Boolean canBeSubmit = false;
        DynamicObjectCollection recentryCollectoin = dataEntity.getDataEntity()
                .getDynamicObjectCollection("recentry");
        if (!recentryCollectoin.isEmpty()) {
            BigDecimal totalActrecamt = BigDecimal.ZERO;
            for (int i = 0; i < recentryCollectoin.size(); i++) {
                BigDecimal actrecamt = recentryCollectoin.get(i).getBigDecimal("actrecamt");
                Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                // When the receipt's current localamt differs from the row's actrecamt, the
                // receipt's value is summed instead. For example, a row of 100.00 against a
                // receipt localamt of 95.00 adds 95.00.
                if (dynamicObject != null && !(dynamicObject.getBigDecimal("localamt").compareTo(actrecamt) == 0)) {
                    actrecamt = dynamicObject.getBigDecimal("localamt");
                }
                totalActrecamt = totalActrecamt.add(actrecamt);
            }
            BigDecimal approveamount = dataEntity.getDataEntity().getBigDecimal("approveamount");
            // For example, approveamount 200.05 against a total of 200.00 gives a diff of 0.05,
            // which passes; 200.20 gives 0.20, which fails.
            double diff = Math.abs(approveamount.subtract(totalActrecamt).doubleValue());
            if (diff <= 0.1) {
                canBeSubmit = true;
            }
        }
        return canBeSubmit;
    }
}
