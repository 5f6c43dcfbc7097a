/*
 * Looks up a supplier service by name in a fixed registry.
 */
package kd.fi.er.business.trip.service.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.didi.service.DiDiTripService;

/**
 * 商旅供应商服务工厂
 */
public class TripServiceFactory {

    /**
     * Filled once at class load, so every caller gets the same DiDiTripService instance.
     */
    private static final Map<String, ITripService> SERVICES = new HashMap<>(4);

    static {
        SERVICES.put("DiDiTripService", new DiDiTripService());
    }

    /**
     * 按服务名取供应商服务
     */
    public static ITripService getTripService(String serviceName) {
        ITripService service = SERVICES.get(serviceName);
        if (service == null) {
            // An unknown or null name raises KDBizException with the name in the message.
            throw new KDBizException(ResManager.loadKDString("未找到商旅服务%s。", "TripServiceFactory_0", "fi-er-business", serviceName));
        }
        return service;
    }
}
