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
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        DynamicObjectCollection depts = user == null ? null : user.getDynamicObjectCollection("entryentity");
        DynamicObject company = depts == null || depts.isEmpty() ? null : depts.get(0).getDynamicObject("dpt");
        while (company != null && !company.getBoolean("iscompany")) {
            company = company.getDynamicObject("parent");
        }
        return ErCommonUtils.getPk(company);
    }
}
