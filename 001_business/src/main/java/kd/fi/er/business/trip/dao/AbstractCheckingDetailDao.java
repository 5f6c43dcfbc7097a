/*
 * Builds settlement bills from settlement detail models. It reuses the bill already registered for
 * the order number in the shared TripExistData, or creates one and registers it. Common fields are
 * set first, then the subclass hook fills the type-specific ones, and the bill waits in saveDatas
 * until saveData persists it.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.IDataModel;

/**
 * 商旅结算单Dao: 按订单号取已有结算单或新建结算单, 填写公共字段后由子类处理各类结算单的字段
 */
public abstract class AbstractCheckingDetailDao extends AbstractTripDao {

    public void generateData(IDataModel dataModel) throws TripException {
        // The cast sits outside the try, so a wrong model type escapes as ClassCastException
        // rather than TripException.
        AbstractCheckingBillDetailModel checkingModel = (AbstractCheckingBillDetailModel) dataModel;
        try {
            DynamicObject checking = existData.getCheckingOrderMapping().get(checkingModel.getOrderNum());
            if (checking == null) {
                checking = BusinessDataServiceHelper.newDynamicObject(checkingModel.getEntityName());
                // Registering the new bill lets later models with the same order number, and the
                // order Dao sharing this TripExistData, find it.
                existData.getCheckingOrderMapping().put(checkingModel.getOrderNum(), checking);
            }
            checking.set("ordernum", checkingModel.getOrderNum());
            checking.set("server", checkingModel.getServer());
            checking.set("oabillnum", checkingModel.getOaBillNum());
            // Runs after the common fields, so a subclass may overwrite them.
            handleIndividrualData(checkingModel, checking);
            saveDatas.add(checking);
        } catch (RuntimeException e) {
            throw new TripException("商旅集成,结算单保存失败,订单号:" + checkingModel.getOrderNum(), e);
        }
    }

    protected abstract void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic);
}
