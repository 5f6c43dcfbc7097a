/*
 * Queries the invoice cloud for the invoices one user has collected, filtered by collect time
 * range, expense and check statuses and user type. The caller packs these inputs, plus an
 * InvoiceCloudCfgBO under "config", into the constructor map. execute copies them into a JSON
 * condition, encrypts it with the config's AES key and posts it to a URL built from the inherited
 * token. The raw response text is returned unparsed.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.common.utils.AES128;

/**
 * 根据业务条件查询指定用户采集的发票
 */
public class QueryByPersonalNoAction extends AbstractAction {

    private static final Log log = LogFactory.getLog(QueryByPersonalNoAction.class);

    /*
     * 此次查询的开始时间
     * 此次查询的结束时间
     * 费用报销单的审批状态
     * 核销状态
     * 用户类型
     * 用户ID
     */
    private Map params;

    /**
     * 每次查询10条
     */
    public static final int pageSize = 10;

    public QueryByPersonalNoAction(Map params) {
        this.params = params;
    }


    @Override
    public String execute() {
        //入参字段
        String collectTimeStart = (String) params.get("collectTimeStart");
        String collectTimeEnd = (String) params.get("collectTimeEnd");
        int[] expenseStatuses = (int[]) params.get("expenseStatuses");
        int[] checkStatuses = (int[]) params.get("checkStatuses");
        // Unboxed straight to int, so the map must hold an Integer under "userType".
        int userType = (Integer) params.get("userType");
        String userId = (String) params.get("userId");
        InvoiceCloudCfgBO config = (InvoiceCloudCfgBO) params.get("config");
        //拼装入参
        JSONObject queryCondition = new JSONObject();
        queryCondition.put("collectTimeStart", collectTimeStart);
        queryCondition.put("collectTimeEnd", collectTimeEnd);
        queryCondition.put("expenseStatuses", expenseStatuses);
        queryCondition.put("checkStatuses", checkStatuses);
        queryCondition.put("userType", userType);
        queryCondition.put("userId", userId);
        // Only the first page is requested, so at most pageSize (10) invoices come back per call.
        queryCondition.put("pageNo", 1);
        queryCondition.put("pageSize", pageSize);
        log.info("QueryByPersonalNoAction 入参为：" + queryCondition.toJSONString());

        String encryptKey = config.getEncryptKey();

        //请求接口
        //对请求参数加密
        String paramsStr = "";
        try {
            // The JSON text is encrypted whole, so the cloud receives an opaque string rather than
            // readable fields.
            paramsStr = AES128.encrypt(queryCondition.toJSONString(), encryptKey);
        } catch (Exception e) {
            log.error("AES128.encrypt中断了");
            log.error(e);
        }

        //根据业务条件查询指定用户采集的发票
        String url = AllInvoiceUrl.selectInvoiceActionByUser(token);
        String raw_response = doPost(url, paramsStr);

        log.info("【发票云】发票云返回的原始数据:" + raw_response);
        return raw_response;
    }

    @Override
    public String desc() {
        return ResManager.loadKDString("根据业务条件查询指定用户采集的发票", "QueryByPersonalNoAction_0", "fi-er-business", new Object[0]);
    }
}
