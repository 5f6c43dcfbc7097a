/*
 * Copies a trip item's isoffset flag into one detail row's offset field when that row's trip item
 * changes.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 差旅报销单服务
 */
public class TripReimburseServiceHelper {

    /**
     * 手工录入的差旅明细更换差旅项目: 抵扣标记取差旅项目的可抵扣(isoffset)
     */
    public static void whenTripItemChanged(IDataModel model, DynamicObject tripItem, int rowIndex) {
        // rowIndex selects the entry row, and other rows are untouched.
        model.setValue("offset", tripItem.getBoolean("isoffset"), rowIndex);
    }
}
