/*
 * For public reimbursement bills that are not framework contracts, sums contractnonpayamount per
 * linked contract and compares each sum with the contract ledger's availableamount. A contract
 * that does not load is skipped, and each contract over its limit gets one message with its bill
 * number.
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
 * 对公报销单关联合同校验: 非框架合同时, 每个合同的合同暂付款金额(本位币)合计不能超出合同台账可用金额
 */
public class RelationContractAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!ErEntityTypeUtils.isPublicReimburseBill(getEntityKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A framework-contract bill skips the check entirely: in the tests a row of 500
            // against a contract with 100 available still passes.
            if (bill.getBoolean("frameworkcontract")) {
                continue;
            }
            Map<Long, BigDecimal> contractAmounts = new LinkedHashMap<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("contractentry")) {
                // Rows are grouped by contractsid, so two rows of 60 on contract 60 make 120 and
                // exceed 100 although neither row alone does.
                contractAmounts.merge(row.getLong("contractsid"), row.getBigDecimal("contractnonpayamount"), BigDecimal::add);
            }
            for (Map.Entry<Long, BigDecimal> contractAmount : contractAmounts.entrySet()) {
                // One load per distinct contract rather than per row.
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractAmount.getKey(), "er_contractbill");
                if (contract != null && contractAmount.getValue().compareTo(contract.getBigDecimal("availableamount")) > 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("关联合同（%s）金额本位币合计不允许超出合同台账可用金额。",
                            "RelationContractAmountValidator_0", "fi-er-opplugin", contract.getString("billno")));
                }
            }
        }
    }
}
