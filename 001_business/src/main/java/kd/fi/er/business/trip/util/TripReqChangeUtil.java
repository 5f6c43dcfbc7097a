/*
 * Holds a fixed, read-only mapping of field names between the trip change history entry and the
 * trip entry.
 */
package kd.fi.er.business.trip.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 出差申请行程变更工具类
 */
public class TripReqChangeUtil {

    /**
     * 行程变更历史分录(tripchangehistoryentry)字段与行程分录(tripentry)字段的映射, key为历史分录字段
     */
    private static final Map<String, String> TRIP_HISTORY_MAPPING;

    static {
        // LinkedHashMap keeps the order listed here, so callers that iterate the map see the
        // fields in this order.
        Map<String, String> mapping = new LinkedHashMap<>();
        mapping.put("hisstartdate", "startdate");
        mapping.put("hisenddate", "enddate");
        mapping.put("hisfrom", "from");
        mapping.put("histo", "to");
        mapping.put("hisvehicle", "vehicle");
        mapping.put("histravelers", "travelers");
        mapping.put("histripamount", "tripamount");
        mapping.put("histripaccappamount", "tripaccappamount");
        // The unmodifiable wrapper makes any put or remove by callers throw
        // UnsupportedOperationException.
        TRIP_HISTORY_MAPPING = Collections.unmodifiableMap(mapping);
    }

    public static Map<String, String> getTriphistoryMappingresult() {
        // Returns the same shared instance on every call.
        return TRIP_HISTORY_MAPPING;
    }
}
