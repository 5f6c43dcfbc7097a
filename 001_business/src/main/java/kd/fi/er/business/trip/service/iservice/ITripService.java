package kd.fi.er.business.trip.service.iservice;

import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;

/**
 * 商旅供应商服务
 */
public interface ITripService {

    /**
     * 人员同步功能, 参数 orgList: 每个组织id对应其上次同步时间
     */
    InPutFunctionTemp<?> getUserInvoke();
}
