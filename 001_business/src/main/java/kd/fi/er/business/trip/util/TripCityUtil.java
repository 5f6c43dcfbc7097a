/*
 * Persists a batch of city records in one call.
 */
package kd.fi.er.business.trip.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商旅城市工具
 */
public class TripCityUtil {

    /**
     * 保存已对照供应商城市id的城市
     */
    public static void saveTripCityData(List<DynamicObject> cityList) {
        // Uses update rather than save and passes the whole list as one array; an empty list sends
        // an empty array.
        SaveServiceHelper.update(cityList.toArray(new DynamicObject[0]));
    }
}
