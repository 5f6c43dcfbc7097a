/*
 * Saves flight order data. generateData first runs the base class's generateData, then, for
 * servers other than Supplier.ZHONGXING, pushes ticket and itinerary data onto the matching
 * checking order in existData. handleIndividrualData fills booker, traveler, statuses and the
 * itinerary file link. It writes statuses only for new orders or for existing ones not yet in
 * checking.
 */
package kd.fi.er.business.trip.dao;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.fileservice.ErFileServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;

import org.apache.commons.lang.StringUtils;

public class PlaneOrderDao extends AbstractOrderDao {

	private static final Log logger = LogFactory.getLog(PlaneOrderDao.class);

	@Override
	public void generateData(IDataModel dataModel) throws TripException {
		// The base call comes first, so the checking-order update below runs after it. The server
		// name is compared case-insensitively.
		super.generateData(dataModel);
		PlaneOrderModel orderModel = (PlaneOrderModel) dataModel;
		if (!Supplier.ZHONGXING.name().equalsIgnoreCase(orderModel.getServer())) {
			handleCheckingOrderStatus(orderModel, orderModel.getOrderNum());
		}
	}

	@Override
	protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
		PlaneOrderModel planeOrderModel = (PlaneOrderModel) orderModel;
		// The stored ticketstatus is read before anything is overwritten so that it can be
		// restored further down.
		String ticketStatus = orderDynamic.getString("ticketstatus");
		// 预定人
		DynamicObject sourceUser = existData.getUserMapping().get(planeOrderModel.getSourceBookedId());
		if (sourceUser != null) {
			orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
		}
		// 出差人
		DynamicObject travelUser = existData.getTravelerMapping()
				.get(planeOrderModel.getSourcetravelerid());
		if (travelUser == null) {
			travelUser = existData.getUserMapping().get(planeOrderModel.getSourcetravelerid());
		}
		if (travelUser != null) {
			orderDynamic.set("sourcetravelerid", travelUser.getPkValue());
			// 取部门
			orderDynamic.set("travelerdept", getDept((Long) travelUser.getPkValue()));
			handleAccountOrg(travelUser, orderDynamic);
		}

		// For an existing order already in checking, both orderstatus and ticketstatus stay as
		// stored; otherwise both are taken from the model.
		if (planeOrderModel.getExistOrder()) {
			// 已存在的订单，未结算时才更新状态
			if (!planeOrderModel.getChecking()) {
				orderDynamic.set("orderstatus", planeOrderModel.getOrderStatus().getKey());
				orderDynamic.set("ticketstatus", planeOrderModel.getTicketStatus().getKey());
			}
		} else {
			// 新订单
			orderDynamic.set("orderstatus", planeOrderModel.getOrderStatus().getKey());
			orderDynamic.set("ticketstatus", planeOrderModel.getTicketStatus().getKey());
		}
		// 预订类型
		orderDynamic.set("ordersort", planeOrderModel.getOrderSort().getKey());
		// 中兴订单保留已有的非UNUSED使用状态
		if (!StringUtils.isEmpty(ticketStatus) && !"UNUSED".equals(ticketStatus)
				&& Supplier.ZHONGXING.name().equalsIgnoreCase(orderModel.getServer())) {
			orderDynamic.set("ticketstatus", ticketStatus);
		}
		// 有下载地址且尚未上传时上传行程单
		if (null != planeOrderModel.getDownloadlink() && !planeOrderModel.getDownloadlink().trim().isEmpty()) {
			if (null == orderDynamic.getString("kddownloadlink")
					|| orderDynamic.getString("kddownloadlink").trim().isEmpty()) {

				String ownloadlink = planeOrderModel.getDownloadlink();

				orderDynamic.set("downloadlink", ownloadlink);
				// 上传机票电子行程单文件
				String path = ErFileServiceHelper.uploadFile(ownloadlink,
						existData.getServer() + "_" + planeOrderModel.getOrderNum(), "/trip/plane/");
				logger.info("商旅集成，kddownloadlink:{}", path);
				orderDynamic.set("kddownloadlink", path);
			}
		}
	}

	/**
	 * Updates the checking order keyed by orderNum when both the mapping and the entry exist.
	 * Itinerary number, date and download link are always copied. The ticketstatus is written only
	 * for servers other than Supplier.XIECHENG, or when the total equals
	 * ConvertUtil.getOrderAmountInit(); otherwise it logs as null.
	 */
	protected void handleCheckingOrderStatus(AbstractOrderModel orderModel, String orderNum) {
		if (existData.getCheckingOrderMapping() != null) {
			DynamicObject checkingOrder = existData.getCheckingOrderMapping().get(orderNum);
			if (checkingOrder != null) {
				PlaneOrderModel planeOrderModel = (PlaneOrderModel) orderModel;
				String ticketstatus = null;
				if (!Supplier.XIECHENG.name().equalsIgnoreCase(orderModel.getServer())
						|| planeOrderModel.getTotalAmount().compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
					// 非携程或订单金额为初始值时更新使用状态
					ticketstatus = planeOrderModel.getTicketStatus().getKey();
					checkingOrder.set("ticketstatus", ticketstatus);
				}
				String itinerarynum = planeOrderModel.getItinerarynum();
				Date itinerarydate = planeOrderModel.getItinerarydate();
				String downloadlink = planeOrderModel.getDownloadlink();
				logger.info("商旅集成,订单保存,handleCheckingOrderStatus ticketstatus:" + ticketstatus + "_orderNum:"
						+ orderNum + "_itinerarynum:" + itinerarynum + "_itinerarydate:" + itinerarydate);
				checkingOrder.set("itinerarynum", itinerarynum);
				checkingOrder.set("itinerarydate", itinerarydate);
				checkingOrder.set("downloadlink", downloadlink);
			}
		}
	}

}
