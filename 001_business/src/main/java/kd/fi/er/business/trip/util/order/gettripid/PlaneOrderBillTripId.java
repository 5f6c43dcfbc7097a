package kd.fi.er.business.trip.util.order.gettripid;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 机票订单匹配出差申请单行程: 出发地与目的地、目的地、起飞日期在行程日期内
 */
public class PlaneOrderBillTripId extends GetOrderBillTripId {

    @Override
    protected Object matchCity(DynamicObject orderBill, DynamicObjectCollection tripColl) {
        Map<Object, Object> result = new HashMap<>();
        String toCity = fixCity(orderBill.getString("tocity"));
        for (DynamicObject trip : tripColl) {
            if (toCity.equals(getToCityByTrip(trip))) {
                result.put(trip.getPkValue(), trip.getPkValue());
            }
        }
        return result;
    }

    @Override
    protected Object matchAllCity(DynamicObject orderBill, DynamicObjectCollection tripColl) {
        Map<Object, Object> result = new HashMap<>();
        String fromCity = fixCity(orderBill.getString("fromcity"));
        String toCity = fixCity(orderBill.getString("tocity"));
        for (DynamicObject trip : tripColl) {
            if (fromCity.equals(getFromCityByTrip(trip)) && toCity.equals(getToCityByTrip(trip))) {
                result.put(trip.getPkValue(), trip.getPkValue());
            }
        }
        return result;
    }

    @Override
    protected Object matchDate(DynamicObject orderBill, DynamicObjectCollection tripColl) {
        Map<Object, Object> result = new HashMap<>();
        if (orderBill.getDate("departdate") == null) {
            return result;
        }
        String departDate = date2Str(orderBill.getDate("departdate"));
        for (DynamicObject trip : tripColl) {
            String startDate = getStartDateByTrip(trip);
            String endDate = Objects.toString(getEndDateByTrip(trip), startDate);
            if (startDate != null && departDate.compareTo(startDate) >= 0 && departDate.compareTo(endDate) <= 0) {
                result.put(trip.getPkValue(), trip.getPkValue());
            }
        }
        return result;
    }
}
