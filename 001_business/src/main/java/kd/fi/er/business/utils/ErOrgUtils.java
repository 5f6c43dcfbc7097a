/*
 * Resolves a user's company by chaining two lookups: getUserDept loads the user from cache and
 * takes the department of the first entryentity row, then getCompany climbs parent links until an
 * org flagged iscompany. Either step returns null when data is missing, and the null flows on.
 */
package kd.fi.er.business.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.ErMainPageDailyService;

/**
 * 组织工具
 */
public class ErOrgUtils {

    /**
     * 当前用户的费用承担公司: 用户首个部门的上级组织中首个公司, 没有返回null
     */
    public static Long getCostCompanyId(AbstractFormPlugin plugin, ErMainPageDailyService mainPageDailyService) {
        // The user comes from the current RequestContext; a null company becomes a null pk through
        // getPk.
        return ErCommonUtils.getPk(getCompany(getUserDept(RequestContext.get().getCurrUserId())));
    }

    /**
     * 人员的部门(首行任职部门), 没有返回null
     */
    public static DynamicObject getUserDept(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        DynamicObjectCollection depts = user == null ? null : user.getDynamicObjectCollection("entryentity");
        return depts == null || depts.isEmpty() ? null : depts.get(0).getDynamicObject("dpt");
    }

    /**
     * 组织所属公司: 组织自身或上级组织中首个公司, 没有返回null
     */
    public static DynamicObject getCompany(DynamicObject org) {
        // Example: a department under a non-company division under a company returns that company;
        // a chain with no company ends at null.
        while (org != null && !org.getBoolean("iscompany")) {
            org = org.getDynamicObject("parent");
        }
        return org;
    }
}
