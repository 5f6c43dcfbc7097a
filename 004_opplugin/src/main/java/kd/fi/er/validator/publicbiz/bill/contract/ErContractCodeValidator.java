/*
 * Rejects a contract ledger bill whose bill number another er_contractbill record already holds,
 * with one existence query per bill. There is no entity type check, so it applies to whatever
 * entity it is attached to.
 */
package kd.fi.er.validator.publicbiz.bill.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 合同编号校验: 合同编号不能与其他合同台账重复
 */
public class ErContractCodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billno = bill.getString("billno");
            // Empty numbers skip the query, and excluding the bill's own primary key lets a stored
            // contract be saved again under its own number.
            if (!StringUtils.isEmpty(billno) && QueryServiceHelper.exists("er_contractbill",
                    new QFilter[]{new QFilter("billno", "=", billno), new QFilter("id", "!=", bill.getPkValue())})) {
                addErrorMessage(dataEntity, ResManager.loadKDString("合同编号（%s）已存在。",
                        "ErContractCodeValidator_0", "fi-er-opplugin", billno));
            }
        }
    }
}
