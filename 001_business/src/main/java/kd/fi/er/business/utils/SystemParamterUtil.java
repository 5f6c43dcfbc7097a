/*
 * Turns per-company expense parameters from ErCommonUtils.getEMParameter into flags. Most getters
 * share getBoolParamResult, so a parameter counts as on only when stored as "true" in any case or
 * as "1"; isgetaccountcurrency instead returns the raw stored text.
 * getScopeOfMultiReimburserByUser first resolves the user's company through ErOrgUtils.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用系统参数工具类, 参数为公司的费用参数, 未设置视为关闭
 */
public class SystemParamterUtil {

    /**
     * 获取公司布尔型参数, "true"或"1"为开启
     */
    public static boolean getBoolParamResult(Long companyId, String key) {
        Object value = ErCommonUtils.getEMParameter(companyId, key);
        // A null company gives a null value from getEMParameter and so false; "0", "false" or
        // "yes" are false as well.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * 发票云影像映射
     */
    public static boolean isMapInvoiceCloudImage(Long companyId) {
        return getBoolParamResult(companyId, "mapinvoicecloudimage");
    }

    /**
     * 电子化报销总开关
     */
    public static boolean isPaperlessReport(Long companyId) {
        return getBoolParamResult(companyId, "paperlessreport");
    }

    /**
     * 申请单据需要影像
     */
    public static boolean isApplyBillNeedImage(Long companyId) {
        return getBoolParamResult(companyId, "applybillneedimage");
    }

    /**
     * 还款关联收款
     */
    public static boolean getRepayRelateReceive(Long companyId) {
        return getBoolParamResult(companyId, "repayrelatereceive");
    }

    /**
     * 差旅明细币别显示在行程上
     */
    public static boolean getIsCurrencyShowinTripentry(Long companyId) {
        return getBoolParamResult(companyId, "iscurrencyshowintripentry");
    }

    /**
     * 复选框参数取0/1, 未设置为0
     */
    public static int getcheckparamDefaute(Long companyId, String key) {
        // Example: stored "true" gives 1, stored "2" gives 0.
        return getBoolParamResult(companyId, key) ? 1 : 0;
    }

    /**
     * 费用承担公司可编辑: "1"可编辑, 未设置为"0"
     */
    public static String enableCostCompanyEdit(Long companyId) {
        return getBoolParamResult(companyId, "enablecostcompanyedit") ? "1" : "0";
    }

    /**
     * 收款人账户区分币别: "1"区分, 未设置为"0"
     */
    public static String isgetaccountcurrency(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "isgetaccountcurrency");
        // Unlike the flag getters, a stored "true" comes back as "true", not "1".
        return value == null ? "0" : value.toString();
    }

    /**
     * 多报销人范围是否为公司: 按人员所属公司的参数, 开启时可选公司及其下级组织的人员, 否则只可选报销组织的人员
     *
     * @param userId 人员
     */
    public static boolean getScopeOfMultiReimburserByUser(Long userId) {
        // The company is the nearest company ancestor of the user's first department; a user
        // without a department or company gives false.
        DynamicObject company = userId == null ? null : ErOrgUtils.getCompany(ErOrgUtils.getUserDept(userId));
        // The cast expects the org pk to be a Long; any other pk type throws ClassCastException.
        return company != null && getBoolParamResult((Long) company.getPkValue(), "scopeofmultireimburser");
    }
}
