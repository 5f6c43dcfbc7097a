/*
 * Resolves the XIECHENG endpoint base from standard config and builds the authentication object.
 * It reads the supplier's business record, exchanges its key and secret for a ticket over HTTP,
 * and pairs that ticket with the key. The ticket call also goes through getServerUrl, so a
 * configured address redirects it as well.
 */
package kd.fi.er.business.trip.supplier.ctrip.systemexternal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 携程商旅接口对接: 接口地址与接口认证
 */
public class CorpSync {

    /**
     * 携程接口地址, 标准配置 ctrip_serverurl 可另行指定
     */
    public static String getServerUrl() {
        String url = ErStdConfig.get("ctrip_serverurl");
        // A blank or missing config value, including whitespace only, falls back to the built-in
        // base address.
        return StringUtils.isBlank(url) ? "https://ct.ctrip.com" : url;
    }

    /**
     * 接口认证: 携程业务信息(编码 XIECHENG)的 appkey 与以 appkey、appsecurity 向携程换取的票据
     */
    public static Object getAuthentification() {
        // The record is looked up by the enum's name, so its number must match XIECHENG exactly.
        DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_bizinfo", "id,number,appkey,appsecurity",
                new QFilter[]{new QFilter("number", "=", Supplier.XIECHENG.name())});
        if (bizInfo == null) {
            throw new KDBizException(ResManager.loadKDString("请先维护携程的业务信息。", "CorpSync_0", "fi-er-business"));
        }
        JSONObject ticketRequest = new JSONObject();
        ticketRequest.put("appKey", bizInfo.getString("appkey"));
        ticketRequest.put("appSecurity", bizInfo.getString("appsecurity"));
        // Each call makes a fresh ticket request and nothing is cached; an empty body parses to
        // null rather than throwing.
        JSONObject ticket = JSONObject.parseObject(HttpServiceHelper.PostData(getServerUrl() + "/SwitchAPI/CorpService/Ticket", ticketRequest.toJSONString()));
        JSONObject auth = new JSONObject();
        // The result uses the keys AppKey and Ticket, which are capitalised differently from the
        // appKey and appSecurity keys of the ticket request.
        auth.put("AppKey", bizInfo.getString("appkey"));
        // A missing response leaves Ticket null instead of failing here.
        auth.put("Ticket", ticket == null ? null : ticket.getString("Ticket"));
        return auth;
    }
}
