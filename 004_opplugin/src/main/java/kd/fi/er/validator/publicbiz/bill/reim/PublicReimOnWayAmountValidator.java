/*
 * For public reimbursement bills, totals the approved base-currency amounts of expense rows per
 * linked project application, then loads each application and flags it when the total exceeds its
 * availableamount. Rows whose source type is not a project application are ignored.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 对公报销单在途金额校验: 关联同一项目申请的费用明细核定金额(本位币)合计不能超出该申请的可用金额
 */
public class PublicReimOnWayAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!ErEntityTypeUtils.isPublicReimburseBill(getEntityKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // Keyed by source application id; LinkedHashMap keeps first-seen order, so messages
            // follow the order in which applications first appear in the rows.
            Map<Long, BigDecimal> onWayAmounts = new LinkedHashMap<>();
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity")) {
                if (ErEntityTypeUtils.isApplyProjectBill(row.getString("wbsrcbilltype"))) {
                    // merge adds onto an existing total: two rows of 60 linked to application 70
                    // give 120 for that key.
                    onWayAmounts.merge(row.getLong("wbsrcbillid"), row.getBigDecimal("expeapprovecurramount"), BigDecimal::add);
                }
            }
            for (Map.Entry<Long, BigDecimal> onWayAmount : onWayAmounts.entrySet()) {
                // One load per distinct application rather than per row.
                DynamicObject apply = BusinessDataServiceHelper.loadSingle(onWayAmount.getKey(), "er_applyprojectbill");
                // With availableamount 100, a total of 120 fails and 100 passes; when no
                // application is loaded the id is skipped without an error.
                if (apply != null && onWayAmount.getValue().compareTo(apply.getBigDecimal("availableamount")) > 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("关联项目申请（%s）的在途金额超出其可用金额。",
                            "PublicReimOnWayAmountValidator_0", "fi-er-opplugin", apply.getString("billno")));
                }
            }
        }
    }
}
