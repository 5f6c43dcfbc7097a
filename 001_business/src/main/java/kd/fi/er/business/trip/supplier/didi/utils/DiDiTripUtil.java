/*
 * Wraps each DIDI API call in this document. getServerUrl picks the base address and getBizInfo
 * loads the credentials record. newRequest trades client_id and client_secret for an access token.
 * post sends the JSON, records the exchange and unwraps data. newRequest calls post itself, so
 * building any request costs one extra token call.
 */
package kd.fi.er.business.trip.supplier.didi.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 滴滴企业版接口工具类
 */
public class DiDiTripUtil {

    /**
     * 滴滴企业版接口地址, 标准配置 didi_serverurl 可另行指定
     */
    public static String getServerUrl() {
        String url = ErStdConfig.get("didi_serverurl");
        // Blank or whitespace-only config falls back to the built-in base address.
        return StringUtils.isBlank(url) ? "https://api.es.xiaojukeji.com" : url;
    }

    /**
     * 滴滴的业务信息(编码 DIDI): appkey 为 client_id, appsecurity 为 client_secret, reservedfield1 为企业ID
     */
    public static DynamicObject getBizInfo() {
        // The entry rows are loaded too, so DiDiTripUserInvoke can update lastsyncstamp per org on
        // the same object.
        DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_bizinfo", "id,number,appkey,appsecurity,reservedfield1,entryentity.org,entryentity.lastsyncstamp",
                new QFilter[]{new QFilter("number", "=", Supplier.DIDI.name())});
        if (bizInfo == null) {
            throw new KDBizException(ResManager.loadKDString("请先维护滴滴的业务信息。", "DiDiTripUtil_0", "fi-er-business"));
        }
        return bizInfo;
    }

    /**
     * 请求体: 接口令牌、client_id 与企业ID
     */
    public static JSONObject newRequest(DynamicObject bizInfo, TripSyncLogParam logParam) {
        JSONObject auth = new JSONObject();
        auth.put("client_id", bizInfo.getString("appkey"));
        auth.put("client_secret", bizInfo.getString("appsecurity"));
        auth.put("grant_type", "client_credentials");
        // A fresh token is requested on every call; nothing is cached between requests.
        JSONObject token = post("/river/Auth/authorize", auth, logParam);
        JSONObject request = new JSONObject();
        request.put("client_id", bizInfo.getString("appkey"));
        request.put("access_token", token.getString("access_token"));
        // company_id comes from reservedfield1, which DiDiTripGetCompanyIdInvoke fills; until then
        // it is sent as stored.
        request.put("company_id", bizInfo.getString("reservedfield1"));
        return request;
    }

    /**
     * 调用接口, 返回 data; errno 非0时抛出其 errmsg
     */
    public static <T> T post(String path, JSONObject request, TripSyncLogParam logParam) {
        String url = getServerUrl() + path;
        String response = HttpServiceHelper.PostData(url, request.toJSONString());
        // The log fields are filled before the response is checked, so a failed call is still
        // recorded; a later post with the same logParam overwrites them.
        if (logParam != null) {
            logParam.setRequesturl(url);
            logParam.setRequestdata(request);
            logParam.setResponsedata(response);
        }
        JSONObject result = JSONObject.parseObject(response);
        // fastjson's getIntValue reads a missing errno as 0, so a response without errno counts as
        // success; an empty body parses to null and throws with the raw text.
        if (result == null || result.getIntValue("errno") != 0) {
            throw new KDBizException(ResManager.loadKDString("滴滴接口调用失败：%s", "DiDiTripUtil_1", "fi-er-business", result == null ? response : result.getString("errmsg")));
        }
        // The cast is unchecked: a caller that expects a JSONArray when data is an object fails
        // with a ClassCastException at the call site.
        @SuppressWarnings("unchecked")
        T data = (T) result.get("data");
        return data;
    }
}
