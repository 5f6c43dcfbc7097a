/*
 * Fills train order fields from a TrainOrderModel. The booker and passenger are mapped through
 * existData and the passenger's department is added. The order sort is copied from the model and
 * needbilling is cleared.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;

public class TrainOrderDao extends AbstractOrderDao {

	@Override
	protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
		TrainOrderModel trainOrderModel = (TrainOrderModel) orderModel;
		// 预定人
		DynamicObject sourceUser = existData.getUserMapping().get(trainOrderModel.getSourceBookedId());
		if (sourceUser != null) {
			orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
		}
		// 乘车人
		DynamicObject passegerUser = existData.getTravelerMapping().get(trainOrderModel.getPasseger());
		if (passegerUser == null) {
			passegerUser = existData.getUserMapping().get(trainOrderModel.getPasseger());
		}
		if (passegerUser != null) {
			orderDynamic.set("passeger", passegerUser.getPkValue());
			// getDept takes the passenger key cast to Long, so the matched record's key must be a
			// Long.
			orderDynamic.set("passegerdept", getDept((Long) passegerUser.getPkValue()));
			handleAccountOrg(passegerUser, orderDynamic);
		}
		// 预订类别
		orderDynamic.set("ordersort", trainOrderModel.getOrderSort().getKey());
		// This is set on every save, so a stored needbilling of true is overwritten with false.
		orderDynamic.set("needbilling", false);
	}
}
