/*
 * Sets hotel-order fields on an order record from a HotelOrderModel. The booker and guest are
 * mapped to stored users through existData, and the order sort is written every time. Order status
 * is written when the order is new, or when it already exists but is not yet in checking.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;

public class HotelOrderDao extends AbstractOrderDao {
	private static final Log logger = LogFactory.getLog(HotelOrderDao.class);
	@Override
	protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
		logger.info("商旅集成,订单保存,HotelOrderDao-35: i am here " + orderModel.getOrderNum());
		HotelOrderModel hotelOrderModel = (HotelOrderModel) orderModel;
		handleBookedPerson(orderDynamic, hotelOrderModel);
		// Status guard: existOrder=true with checking=true skips the orderstatus write and keeps
		// the stored value, while existOrder=false always writes it.
		if (hotelOrderModel.getExistOrder()) {
			// 已存在的订单，未结算时才更新业务状态
			if (!hotelOrderModel.getChecking()) {
				orderDynamic.set("orderstatus", hotelOrderModel.getOrderStatus().getKey());
			}
		} else {
			// 新订单
			orderDynamic.set("orderstatus", hotelOrderModel.getOrderStatus().getKey());
		}
		orderDynamic.set("ordersort", hotelOrderModel.getOrderSort().getKey());
	}

	/**
	 * 处理预定人与住客人
	 */
	private void handleBookedPerson(DynamicObject orderDynamic, HotelOrderModel hotelOrderModel) {
		// 预定人
		DynamicObject sourceUser = existData.getUserMapping().get(hotelOrderModel.getSourceBookedId());
		if (sourceUser != null) {
			orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
		}
		// 住客人
		logger.info("商旅集成,订单保存,酒店订单入住人姓名：" + hotelOrderModel.getTravelerName());

		DynamicObject travelUser = existData.getTravelerMapping()
				.get(hotelOrderModel.getSourceTravelerId());
		// The traveler mapping is tried first and the user mapping second. With neither, the
		// guest, department and account-org fields stay unchanged.
		if (travelUser == null) {
			travelUser = existData.getUserMapping().get(hotelOrderModel.getSourceTravelerId());
		}
		if (travelUser != null) {
			logger.info("商旅集成,订单保存,出差人不为空：" + travelUser.getPkValue());
			orderDynamic.set("sourcetravelerid", travelUser.getPkValue());
			// The cast requires the matched record's primary key to be a Long.
			orderDynamic.set("travelerdept", getDept((Long) travelUser.getPkValue()));
			handleAccountOrg(travelUser, orderDynamic);
		}
	}
}
