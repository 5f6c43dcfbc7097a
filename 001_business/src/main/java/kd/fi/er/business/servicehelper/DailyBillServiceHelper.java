/*
 * Tells whether the bill model is a new-style trip reimbursement.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 费用单据服务
 */
public class DailyBillServiceHelper {

    /**
     * 是否新版差旅报销单: 单据带新版标识(isnewtripreim)且已勾选
     */
    public static boolean isNewTripReim(IDataModel model) {
        // The getProperty check short-circuits, so getBoolean runs only when the model's entity
        // defines isnewtripreim.
        return model.getProperty("isnewtripreim") != null && model.getDataEntity().getBoolean("isnewtripreim");
    }
}
