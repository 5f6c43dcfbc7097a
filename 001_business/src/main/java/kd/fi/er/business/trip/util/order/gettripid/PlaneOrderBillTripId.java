/*
 * Selects which trip rows of a travel request fit a flight order, with one matcher per criterion:
 * destination only, origin and destination, or departure date within the trip's dates. Each
 * matcher passes its condition to matchTrips and returns the map of matching trip keys.
 */
package kd.fi.er.business.trip.util.order.gettripid;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 机票订单匹配出差申请单行程: 出发地与目的地、目的地、起飞日期在行程日期内
 */
public class PlaneOrderBillTripId extends GetOrderBillTripId {

    @Override
    protected Object matchCity(DynamicObject orderBill, DynamicObjectCollection tripColl) {
        // The order's city goes through fixCity before it is compared with each trip's
        // destination.
        String toCity = fixCity(orderBill.getString("tocity"));
        return matchTrips(tripColl, trip -> toCity.equals(getToCityByTrip(trip)));
    }

    @Override
    protected Object matchAllCity(DynamicObject orderBill, DynamicObjectCollection tripColl) {
        String fromCity = fixCity(orderBill.getString("fromcity"));
        String toCity = fixCity(orderBill.getString("tocity"));
        return matchTrips(tripColl, trip -> fromCity.equals(getFromCityByTrip(trip)) && toCity.equals(getToCityByTrip(trip)));
    }

    @Override
    protected Object matchDate(DynamicObject orderBill, DynamicObjectCollection tripColl) {
        // Without a departure date no trip can match, so an empty map is returned.
        if (orderBill.getDate("departdate") == null) {
            return new HashMap<>();
        }
        String departDate = date2Str(orderBill.getDate("departdate"));
        return matchTrips(tripColl, trip -> {
            String startDate = getStartDateByTrip(trip);
            // A trip with no end date uses its start date as the end, so it matches only a
            // departure on that day.
            String endDate = Objects.toString(getEndDateByTrip(trip), startDate);
            // The dates are compared as strings from date2Str and the trip getters; a trip with no
            // start date never matches.
            return startDate != null && departDate.compareTo(startDate) >= 0 && departDate.compareTo(endDate) <= 0;
        });
    }

    /**
     * 满足条件的行程, key与value均为行程主键
     */
    private static Map<Object, Object> matchTrips(DynamicObjectCollection tripColl, Predicate<DynamicObject> matches) {
        // The map is empty when no trip qualifies; using the pk as key removes duplicates.
        Map<Object, Object> result = new HashMap<>();
        for (DynamicObject trip : tripColl) {
            if (matches.test(trip)) {
                result.put(trip.getPkValue(), trip.getPkValue());
            }
        }
        return result;
    }
}
