package kd.fi.er.business.tripstd.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅标准服务
 */
public interface IErTripStdService {

    /**
     * 获取人员在公司的报销级别
     *
     * @param userId    人员
     * @param companyId 公司
     * @return 报销级别, 未设置时为null
     */
    DynamicObject getReimburseLevelByUserId(Long userId, Long companyId);
}
