/*
 * Fills flight checking detail fields from a PlaneCheckingBillDetailModel. Booker and traveler ids
 * are mapped through existData, and the status and sort keys are copied. The ticketstatus is
 * carried over from the matching order detail record already loaded in existData.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;

public class PlaneCheckingDetailDao extends AbstractCheckingDetailDao {
	private static final Log logger = LogFactory.getLog(PlaneCheckingDetailDao.class);

	@Override
	protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel,
			DynamicObject checkingDynamic) {
		PlaneCheckingBillDetailModel model = (PlaneCheckingBillDetailModel) checkingModel;
		// 预定人
		DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
		if (sourceUser != null) {
			checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
		}
		// 出差人
		DynamicObject travelUser = existData.getTravelerMapping().get(model.getSourceTravelerId());
		// The traveler lookup falls back from travelers to users. No match leaves sourcetravelerid
		// and the account org unset.
		if (travelUser == null) {
			travelUser = existData.getUserMapping().get(model.getSourceTravelerId());
		}
		if (travelUser != null) {
			checkingDynamic.set("sourcetravelerid", travelUser.getPkValue());
			handleAccountOrg(travelUser, checkingDynamic);
		}
		// 业务类型
		checkingDynamic.set("orderstatus", model.getOrderStatus().getKey());
		// 预订类别
		checkingDynamic.set("ordersort", model.getOrderSort().getKey());
		// 使用状态
		DynamicObject planeOrderDetail = existData.orderDetailMapping.get(model.getOrderNum());
		if (planeOrderDetail != null) {
			String ticketstatus = planeOrderDetail.getString("ticketstatus");
			checkingDynamic.set("ticketstatus", ticketstatus);
			logger.info("商旅集成,结算单保存,结算单对账保存时的使用状态 ticketstatus:" + ticketstatus);
		}

	}
}
