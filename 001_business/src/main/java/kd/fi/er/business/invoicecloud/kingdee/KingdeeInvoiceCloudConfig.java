/*
 * Answers invoice cloud questions from two sources: global boolean switches read from ErStdConfig
 * by key, and a company's enabled row in er_invoicecloudcfg, which getConfig maps to
 * InvoiceCloudCfgBO. isEnabled and getTaxRegNum both go through getConfig, so each call loads the
 * row again.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 发票云配置: 公司的配置取自 er_invoicecloudcfg, 全局开关取自 er_stdconfig
 */
public class KingdeeInvoiceCloudConfig {

    /**
     * 请求发票云时是否校验 https 证书
     */
    public static boolean checkHttpsCertificate() {
        return ErStdConfig.getBoolean("invoicecloud.checkhttpscertificate");
    }

    /**
     * 是否启用星瀚发票云
     */
    public static boolean isEnableXhInvoiceCloud() {
        return ErStdConfig.getBoolean("invoicecloud.invoicecloudxh");
    }

    /**
     * 是否同步发票附件到单据附件面板
     */
    public static boolean syncInvoiceAttachmentToBill() {
        return ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
    }

    /**
     * 公司启用的发票云配置, 未配置返回null
     */
    public static InvoiceCloudCfgBO getConfig(Long companyId) {
        // A null company returns early without a query.
        if (companyId == null) {
            return null;
        }
        // Only rows whose enable field equals "1" count, so a company with a disabled
        // configuration is treated like one with none.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle("er_invoicecloudcfg", "taxregnum,clientid,clientsecret,encryptkey",
                new QFilter[]{new QFilter("company", "=", companyId), new QFilter("enable", "=", "1")});
        return cfg == null ? null : new InvoiceCloudCfgBO(cfg.getString("taxregnum"), cfg.getString("clientid"),
                cfg.getString("clientsecret"), cfg.getString("encryptkey"));
    }

    public static boolean isEnabled(Long companyId) {
        // True exactly when getConfig finds an enabled configuration.
        return getConfig(companyId) != null;
    }

    /**
     * 公司发票云配置的税号, 未配置返回null
     */
    public static String getTaxRegNum(Long companyId) {
        InvoiceCloudCfgBO cfg = getConfig(companyId);
        return cfg == null ? null : cfg.getTaxRegNum();
    }
}
