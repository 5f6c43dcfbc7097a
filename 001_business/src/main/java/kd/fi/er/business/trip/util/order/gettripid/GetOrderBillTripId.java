/*
 * Picks which trip entry of a trip request an order bill belongs to. match returns null for no
 * entries and the only entry's pk for one. With more entries it asks subclasses for all-city, city
 * and date candidate maps keyed by trip pk, and builds a traveler map itself. getMatchedTripId
 * then combines the maps by priority, and match falls back to the first entry. Subclasses
 * implement the three matchers and can use the protected helpers, which normalize city names and
 * format dates. Subclasses can also override getTravelerPropName.
 */
package kd.fi.er.business.trip.util.order.gettripid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class GetOrderBillTripId {

    private static final Log logger = LogFactory.getLog(GetOrderBillTripId.class);


    public Object match(DynamicObject orderBill, DynamicObjectCollection tripColl) {

        // orderBill must be non-null even here, because the log line reads its oabillnum.
        if (tripColl == null || tripColl.size() == 0) {
            logger.info("商旅集成,匹配行程tripid,出差申请单号行程分录为空,出差单号:" + orderBill.getString("oabillnum"));
            return null;
        } else if (tripColl.size() == 1) {// 订单额出差申请单中只有一个，即为所关联出差申请单
            return tripColl.get(0).getPkValue();
        } else {
            // Subclass results are cast to Map, so each override must return a Map keyed by trip
            // pk, or null. Only keys with non-null values count as matches.
            Map<Object, Object> matchAllCityMapping = (Map<Object, Object>) matchAllCity(orderBill, tripColl);

            Map<Object, Object> locationTripMapping = (Map<Object, Object>) matchCity(orderBill, tripColl);


            Map<Object, Object> dateTripMapping = (Map<Object, Object>) matchDate(orderBill, tripColl);
            //1.根据第三方关联用户，找出满足条件的申请单，如果存在一个，直接匹配。多个,进入2；
            //2.1有多个，根据business 时间，找到满足，且之前主子表分录map中不存在
            //2.2根据出发地目的地，找出满足条件的申请单，如果存在一个，直接匹配。多个,进入3；
            //2.3根据business 时间，找到满足，且之前主子表分录map中不存在
            Map<Object, Object> userTripMapping = matchTraveler(orderBill, tripColl);

            Object pk = getMatchedTripId(locationTripMapping, dateTripMapping, userTripMapping, matchAllCityMapping);
            //最后按照人匹配完成后,还没有匹配上,降级给默认的
            if (pk == null) {
                // The fallback when no map yields a key is the first entry, the same pick as the
                // single-entry case.
                pk = tripColl.get(0).getPkValue();
            }
            return pk;
        }
    }

    /**
     * @description 匹配符合条件得tripid
     */
    private Object getMatchedTripId(Map<Object, Object> locationTripMapping, Map<Object, Object> dateTripMapping, Map<Object, Object> userTripMapping, Map<Object, Object> allCityMapping) {

        Object result = null;
        //优先级依次为出差人,allcity,
        if (userTripMapping != null && userTripMapping.size() != 0) {
            // Slot 0 is a traveler match that also matches date plus all-city, or date plus city
            // when all-city lacks the trip. Slot 1 is a traveler match that also matches all-city
            // or city, slot 2 one that also matches date, and slot 3 the first traveler match. The
            // loop stops once slot 0 is filled. Example: traveler trips A then B, with A only in
            // the city map and B in the city and date maps. A fills slots 3 and 1, B fills slot 0,
            // so B is returned.
            Object[] tripId = new Object[4];
            for (Map.Entry<Object, Object> entry : userTripMapping.entrySet()) {
                //找到之后直接跳出不再遍历
                if (tripId[0] != null) {
                    break;
                }

                Object tempTripId = entry.getKey();
                if (tempTripId == null) {
                    continue;
                }
                if (tripId[3] == null) {
                    tripId[3] = tempTripId;
                }

                // When all-city holds this trip, only all-city plus date can fill slot 0. The city
                // map counts for slot 0 only when all-city lacks the trip.
                if (allCityMapping != null && allCityMapping.get(tempTripId) != null) {
                    if (dateTripMapping != null && dateTripMapping.get(tempTripId) != null) {
                        tripId[0] = tempTripId;
                        continue;
                    }
                } else if (locationTripMapping != null && locationTripMapping.get(tempTripId) != null
                        && dateTripMapping != null && dateTripMapping.get(tempTripId) != null) {
                    tripId[0] = tempTripId;
                    continue;
                }

                if (tripId[1] == null && allCityMapping != null && allCityMapping.get(tempTripId) != null) {
                    tripId[1] = tempTripId;
                    continue;
                }
                if (tripId[1] == null && locationTripMapping != null && locationTripMapping.get(tempTripId) != null) {
                    tripId[1] = tempTripId;
                    continue;
                }

                if (tripId[2] == null && dateTripMapping != null && dateTripMapping.get(tempTripId) != null) {
                    tripId[2] = tempTripId;
                }
            }
            result = tripId[0] != null ? tripId[0] : tripId[1] != null ? tripId[1] : tripId[2] != null ? tripId[2] : tripId[3];
            return result;
        } else if (allCityMapping != null && allCityMapping.size() > 0) {
            Object[] tripId = new Object[2];
            for (Map.Entry<Object, Object> entry : allCityMapping.entrySet()) {
                //找到之后直接跳出不再遍历
                if (tripId[0] != null) {
                    break;
                }

                Object tempTripId = entry.getKey();
                if (tempTripId == null) {
                    continue;
                }
                if (tripId[1] == null) {
                    tripId[1] = tempTripId;
                }
                if (dateTripMapping != null && dateTripMapping.get(tempTripId) != null) {
                    tripId[0] = tempTripId;
                }
            }
            result = tripId[0] != null ? tripId[0] : tripId[1];
            return result;
        } else if (locationTripMapping != null && locationTripMapping.size() > 0) {
            Object[] tripId = new Object[2];
            for (Map.Entry<Object, Object> entry : locationTripMapping.entrySet()) {
                //找到之后直接跳出不再遍历
                if (tripId[0] != null) {
                    break;
                }

                Object tempTripId = entry.getKey();
                if (tempTripId == null) {
                    continue;
                }
                if (tripId[1] == null) {
                    tripId[1] = tempTripId;
                }
                if (dateTripMapping != null && dateTripMapping.get(tempTripId) != null) {
                    tripId[0] = tempTripId;
                }
            }
            result = tripId[0] != null ? tripId[0] : tripId[1];
            return result;
        } else if (dateTripMapping != null && dateTripMapping.size() > 0) {
            // Returns the first non-null key, because a null key is overwritten by the next one.
            for (Map.Entry<Object, Object> entry : dateTripMapping.entrySet()) {
                if (result != null) {
                    return result;
                }
                result = entry.getKey();
            }
            return result;
        } else {
            // Every map is null or empty, so this returns null and match uses its first-entry
            // fallback.
            return result;
        }
    }

    protected abstract Object matchCity(DynamicObject orderBill, DynamicObjectCollection tripColl);

    protected abstract Object matchDate(DynamicObject orderBill, DynamicObjectCollection tripColl);

    protected abstract Object matchAllCity(DynamicObject orderBill, DynamicObjectCollection tripColl);

    /**
     * 用户匹配
     *
     * @param bizBill  业务单
     * @param tripColl 出差申请单
     */
    protected Map<Object, Object> matchTraveler(DynamicObject bizBill, DynamicObjectCollection tripColl) {
        // The traveler value may be a DynamicObject (its pk is used), a Long, or a String parsed
        // by Long.valueOf, which throws on non-numeric text. Any other type returns null and skips
        // the traveler priority.
        Object user = bizBill.get(getTravelerPropName());
        if (user == null || tripColl == null || tripColl.size() == 0) {
            return null;
        }
        Object userPkValue;
        if (user instanceof DynamicObject) {
            userPkValue = ((DynamicObject) user).getPkValue();
        } else if (user instanceof Long) {
            userPkValue = user;
        } else if (user instanceof String) {
            userPkValue = Long.valueOf(user.toString());
        } else {
            return null;
        }
        Object pk = null;
        Map<Object, Object> result = new HashMap<>();
        for (DynamicObject trip : tripColl) {
            if (isContainsTraver(userPkValue, trip)) {
                pk = trip.getPkValue();
                result.put(pk, pk);
            }
        }
        // pk keeps the last matched trip, so the log reports success when any trip matched.
        logger.info(String.format("商旅集成,匹配行程tripid,订单[oabillnum=%s, 使用人=%s], 匹配使用人[%s]", bizBill.getString("oabillnum"), userPkValue, pk == null ? "失败" : "成功"));

        return result;
    }

    /**
     * 不同单据的使用人属性名称未必相同,可以覆盖此方法进行处理
     * 默认 sourcetravelerid
     *
     * @return 单据体内的基础资料类型属性名称
     */
    protected String getTravelerPropName() {
        return "sourcetravelerid";
    }


    /**
     * 检查用户是否包含在申请单人中
     *
     * @param userPkValue 用户id
     * @param trip        出差申请单
     */
    private boolean isContainsTraver(Object userPkValue, DynamicObject trip) {
        DynamicObjectCollection travelers = trip.getDynamicObjectCollection("travelers");
        for (int i = 0; i < travelers.size(); i++) {
            // getLong's result is boxed to Long before equals, so a match needs userPkValue to be
            // a Long of the same value.
            if (userPkValue.equals(travelers.get(i).getLong("fbasedataid_id"))) {
                return true;
            }
        }
        return false;
    }

    protected String getFromCityByTrip(DynamicObject trip) {
        // Null when the trip has no departure city. Otherwise the normalized name, which is empty
        // when the name is null.
        return trip.get("from") == null ? null : fixCity(trip.getString("from.name"));
    }

    protected String getToCityByTrip(DynamicObject trip) {
        return trip.get("to") == null ? null : fixCity(trip.getString("to.name"));
    }

    protected String getStartDateByTrip(DynamicObject trip) {
        return trip.getDate("startdate") == null ? null : date2Str(trip.getDate("startdate"));
    }

    protected String getEndDateByTrip(DynamicObject trip) {
        return trip.getDate("enddate") == null ? null : date2Str(trip.getDate("enddate"));
    }

    protected String date2Str(Date date) {
        // A new SimpleDateFormat per call means no formatter state is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    protected String fixCity(String cityname) {
        // Removes every occurrence of the localized 市, 区, 县 and 自治区 strings, in that order and
        // treated as regular expressions, so names with and without these suffixes compare equal.
        return cityname == null ? "" : cityname.replaceAll(ResManager.loadKDString("市", "EGetOrderBillTripId_0", "fi-er-bussiess"), "")
                .replaceAll(ResManager.loadKDString("区", "EGetOrderBillTripId_1", "fi-er-bussiess"), "").replaceAll(ResManager.loadKDString("县", "EGetOrderBillTripId_2", "fi-er-bussiess"), "")
                .replaceAll(ResManager.loadKDString("自治区", "EGetOrderBillTripId_3", "fi-er-bussiess"), "");
    }
}
