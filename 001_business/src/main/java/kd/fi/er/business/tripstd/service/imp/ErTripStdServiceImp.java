/*
 * Looks up a user's reimbursement level within one company.
 */
package kd.fi.er.business.tripstd.service.imp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;

/**
 * 差旅标准服务: 报销级别取自人员报销级别设置(er_reimbursesetting_rel)
 */
public class ErTripStdServiceImp implements IErTripStdService {

    @Override
    public DynamicObject getReimburseLevelByUserId(Long userId, Long companyId) {
        // Both filters must match, so a setting for the same user under another company is
        // ignored.
        DynamicObject rel = BusinessDataServiceHelper.loadSingle("er_reimbursesetting_rel", "reimburselevel",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("company", "=", companyId)});
        // Null when no setting row exists; otherwise the row's reimburselevel reference, which may
        // itself be empty.
        return rel == null ? null : rel.getDynamicObject("reimburselevel");
    }
}
