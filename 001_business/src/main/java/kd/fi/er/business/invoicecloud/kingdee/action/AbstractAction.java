/*
 * A base for invoice cloud actions that fetches an access token at construction, using the invoice
 * cloud configuration of the current request's organisation; subclasses use the protected token.
 * The query service also calls the static getToken directly with an explicit configuration.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.servicehelper.HttpServiceHelper;

/**
 * 发票云接口: 创建时以当前组织的发票云账号获取令牌
 */
public abstract class AbstractAction implements Action {

    private static final Log log = LogFactory.getLog(AbstractAction.class);

    protected String token;

    public AbstractAction() {
        // The token is null when the organisation has no enabled configuration or when getToken
        // reports a failure.
        this.token = getToken(KingdeeInvoiceCloudConfig.getConfig(RequestContext.get().getOrgId()));
    }

    /**
     * 以发票云账号获取令牌, 失败返回null
     */
    public static String getToken(InvoiceCloudCfgBO config) {
        if (config == null) {
            return null;
        }
        JSONObject account = new JSONObject();
        account.put("client_id", config.getClientId());
        account.put("client_secret", config.getClientSecret());
        String response = HttpServiceHelper.doPost_returnOriginResponse(AllInvoiceUrl.getToken(), account.toJSONString());
        JSONObject result = response == null ? null : JSON.parseObject(response);
        // No response, or a response whose errcode is not "0000", is logged and yields null.
        if (result == null || !"0000".equals(result.getString("errcode"))) {
            log.error("【发票云】获取令牌失败：" + response);
            return null;
        }
        return result.getJSONObject("data").getString("access_token");
    }
}
