/*
 * Builds order bills from order models, reusing the order registered under the same order number
 * in TripExistData or creating and registering a new one. It records on the model whether the
 * order and a settlement bill already existed. It then sets the common fields, lets the subclass
 * fill the rest, and queues the order, plus any existing settlement bill, for saveData.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.IDataModel;

/**
 * 商旅订单Dao: 按订单号取已有订单或新建订单, 填写公共字段后由子类处理各类订单的字段
 */
public abstract class AbstractOrderDao extends AbstractTripDao {

    public void generateData(IDataModel dataModel) throws TripException {
        AbstractOrderModel orderModel = (AbstractOrderModel) dataModel;
        try {
            DynamicObject order = existData.orderDetailMapping.get(orderModel.getOrderNum());
            DynamicObject checking = existData.getCheckingOrderMapping().get(orderModel.getOrderNum());
            // Set before a new order is created, so the flags reflect the state before this call
            // and handleIndividrualData can branch on them.
            orderModel.setExistOrder(order != null);
            orderModel.setChecking(checking != null);
            if (order == null) {
                order = BusinessDataServiceHelper.newDynamicObject(orderModel.getEntityName());
                existData.orderDetailMapping.put(orderModel.getOrderNum(), order);
            }
            order.set("ordernum", orderModel.getOrderNum());
            order.set("server", orderModel.getServer());
            order.set("oabillnum", orderModel.getOaBillNum());
            handleIndividrualData(orderModel, order);
            saveDatas.add(order);
            if (checking != null) {
                // The existing settlement bill is saved again together with the order.
                saveDatas.add(checking);
            }
        } catch (RuntimeException e) {
            // Runtime failures are wrapped with the order number; the cast above is outside the
            // try and escapes unwrapped.
            throw new TripException("商旅集成,订单保存失败,订单号:" + orderModel.getOrderNum(), e);
        }
    }

    protected abstract void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic);
}
