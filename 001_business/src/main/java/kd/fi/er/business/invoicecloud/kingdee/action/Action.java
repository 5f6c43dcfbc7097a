/*
 * Describes one remote invoice-cloud call: execute builds and sends the request and desc names it.
 * Both doPost defaults post through HttpServiceHelper, with a certificate-checking call or, when
 * the config check is off, an unverified call that also passes desc().
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.Map;

import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.utils.Er;

/**
 * 发票云接口封装
 */
public interface Action {

    String execute();

    String desc();

    /**
     * The map is turned into JSON with Er.objToJson before sending; the String overload posts its
     * text unchanged.
     */
    default String doPost(String url, Map params) {
        if (KingdeeInvoiceCloudConfig.checkHttpsCertificate()) {
            return HttpServiceHelper.doPost_returnOriginResponse(url, Er.objToJson(params));
        } else {
            return HttpServiceHelper.doPost_noVerify(desc(), url, null, Er.objToJson(params));
        }
    }

    default String doPost(String url, String paramsStr) {
        if (KingdeeInvoiceCloudConfig.checkHttpsCertificate()) {
            return HttpServiceHelper.doPost_returnOriginResponse(url, paramsStr);
        } else {
            return HttpServiceHelper.doPost_noVerify(desc(), url, null, paramsStr);
        }
    }
}
