/*
 * Builds a single sign-on address for the current user. It fetches an access token through
 * DiDiTripUtil, asks the DIDI API for a login string keyed by the user's phone, and appends that
 * string to the configured server address.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.didi.utils.DiDiTripUtil;

/**
 * 滴滴企业授权单点登录
 */
public class DiDiTripAuthLoginInvoke {
    private static final Log logger = LogFactory.getLog(DiDiTripAuthLoginInvoke.class);

    /**
     * 当前用户(按手机号)登录滴滴企业版的地址; 取登录串失败时地址中为 null
     */
    public String login() {
        String encryptStr = null;
        try {
            JSONObject request = DiDiTripUtil.newRequest(DiDiTripUtil.getBizInfo(), null);
            // A user with no record sends a null phone instead of stopping.
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "phone", new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())});
            request.put("phone", user == null ? null : user.getString("phone"));
            JSONObject data = DiDiTripUtil.post("/river/Login/getLoginEncryptStr", request, null);
            encryptStr = data.getString("encrypt_str");
        } catch (RuntimeException e) {
            logger.error("商旅集成,滴滴单点登录失败", e);
        }
        return DiDiTripUtil.getServerUrl() + "/webapp/login?encrypt_str=" + encryptStr;
    }
}
