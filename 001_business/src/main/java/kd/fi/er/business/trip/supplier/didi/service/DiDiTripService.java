/*
 * Exposes the DIDI user sync; each getUserInvoke call returns a new DiDiTripUserInvoke, so no
 * state carries over between runs.
 */
package kd.fi.er.business.trip.supplier.didi.service;

import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripUserInvoke;

/**
 * 滴滴商旅服务
 */
public class DiDiTripService implements ITripService {

    @Override
    public InPutFunctionTemp<?> getUserInvoke() {
        return new DiDiTripUserInvoke();
    }
}
