/*
 * Compares every project row of a contract bill with the row's projectcanamount, using the change
 * amount on change bills and the contract amount otherwise. Each row over its quota adds a message
 * naming its seq.
 */
package kd.fi.er.validator.publicbiz.bill.contract;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 合同项目金额校验: 项目信息行的合同金额(变更单为变更金额)不能超出项目可用额度
 */
public class ErContractProjectAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // detailtype picks the compared field once for all rows of this bill; any value other
            // than biztype_changebill uses entrycontractamount.
            boolean isChangeBill = "biztype_changebill".equals(bill.getString("detailtype"));
            for (DynamicObject row : bill.getDynamicObjectCollection("projectentryentity")) {
                BigDecimal amount = row.getBigDecimal(isChangeBill ? "entryorichangeamount" : "entrycontractamount");
                // An amount equal to the available quota passes; only a larger one fails.
                if (amount.compareTo(row.getBigDecimal("projectcanamount")) > 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("项目信息第%s行的金额超出项目可用额度。",
                            "ErContractProjectAmountValidator_0", "fi-er-opplugin", row.getInt("seq")));
                }
            }
        }
    }
}
