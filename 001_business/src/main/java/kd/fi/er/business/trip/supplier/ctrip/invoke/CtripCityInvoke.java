package kd.fi.er.business.trip.supplier.ctrip.invoke;

import kd.fi.er.business.trip.service.function.AbstractCityInvoke;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 携程城市同步: 参数 all 为 "true" 时同步所有国家, 为 "false" 时只同步中国
 */
public class CtripCityInvoke extends AbstractCityInvoke {

    @Override
    protected Supplier supplier() {
        return Supplier.XIECHENG;
    }

    @Override
    protected String function() {
        return "city";
    }
}
