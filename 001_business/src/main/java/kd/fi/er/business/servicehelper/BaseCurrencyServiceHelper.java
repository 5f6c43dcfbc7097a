/*
 * Finds the base currency of the accounting company. An explicit cost company wins; otherwise the
 * company that owns the creating organisation is found through
 * CoreBaseBillServiceHelper.getAccountOrgId.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 本位币服务
 */
public class BaseCurrencyServiceHelper {

    /**
     * 获取本位币: 取核算主体的本位币, 未指定核算主体时取创建组织所属公司的本位币
     *
     * @param createOrg   创建组织
     * @param costCompany 核算主体
     * @return 本位币主键, 无本位币时为null
     */
    public static Long getBaseCurrencyId(Object createOrg, Object costCompany) {
        Long companyId = costCompany != null ? ErCommonUtils.getPk(costCompany)
                : CoreBaseBillServiceHelper.getAccountOrgId(ErCommonUtils.getPk(createOrg), true);
        // A missing company key or a missing bos_org record yields null.
        DynamicObject company = companyId == null ? null : BusinessDataServiceHelper.loadSingle(companyId, "bos_org");
        return company == null ? null : ErCommonUtils.getPk(company.get("basecurrency"));
    }
}
