/*
 * Bill helpers for filtering the payee lookup and for finding the company above an organisation;
 * BaseCurrencyServiceHelper also uses the second.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;

/**
 * 单据公共服务
 */
public class CoreBaseBillServiceHelper {

    /**
     * 收款人F7只列出申请人及报销人的收款信息
     *
     * @param listShowParameter 收款人F7
     * @param applier           申请人
     * @param reimburserIds     报销人
     */
    public static void setPayeeF7Filter(ListShowParameter listShowParameter, DynamicObject applier, List<Long> reimburserIds) {
        // Copies the reimburser ids so the caller's list is not changed, then adds the applier;
        // the F7 then shows only rows whose payer is in this list.
        List<Long> payers = new ArrayList<>(reimburserIds);
        if (applier != null) {
            payers.add((Long) applier.getPkValue());
        }
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("payer", "in", payers));
    }

    /**
     * 组织所属的核算组织(公司): 自身是公司时为自身, 否则取最近的上级公司
     *
     * @param orgId       组织
     * @param includeSelf 组织自身是公司时是否取自身
     */
    public static Long getAccountOrgId(Long orgId, boolean includeSelf) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // With includeSelf false, the parent organisation is passed on instead of the organisation
        // itself.
        if (org != null && !includeSelf) {
            org = org.getDynamicObject("parent");
        }
        return ErCommonUtils.getPk(ErOrgUtils.getCompany(org));
    }
}
