/*
 * Implements the common invoice service with one working operation, a batch invoice query by
 * serial numbers. The status update, delete and validate operations always throw
 * InvoiceCloudException with a not-supported message. The query encrypts a JSON condition with the
 * company's key, fetches a fresh token, posts to the invoice cloud and maps the data array to
 * InvoiceVO objects. Encryption and response failures become InvoiceCloudException.
 */
package kd.fi.er.business.invoicecloud.provider.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.kingdee.action.AbstractAction;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.AES128;

/**
 * 发票云服务商的基础功能实现, 由服务商配置 er_invoicecloudprovider 指定
 */
public class CommonInvoiceServiceImpl implements CommonInvoiceService {

    private static final Log log = LogFactory.getLog(CommonInvoiceServiceImpl.class);

    @Override
    public List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO) throws InvoiceCloudException {
        InvoiceCloudCfgBO config = queryBO.getConfig();
        // Before encryption, the body is {"serialNos": [...]} as JSON text.
        JSONObject condition = new JSONObject();
        condition.put("serialNos", queryBO.getSerialNos());
        String body;
        try {
            // Any encryption exception is rethrown as InvoiceCloudException carrying only its
            // message, which QuickReimUtil shows to the user.
            body = AES128.encrypt(condition.toJSONString(), config.getEncryptKey());
        } catch (Exception e) {
            throw new InvoiceCloudException(e.getMessage());
        }
        // A token is requested on every query through AbstractAction.getToken, so each batch costs
        // two HTTP calls.
        String response = HttpServiceHelper.doPost_returnOriginResponse(AllInvoiceUrl.queryInvoiceBySerialNos(AbstractAction.getToken(config)), body);
        log.info("【发票云】按流水号查询发票返回：" + response);
        JSONObject result = response == null ? null : JSON.parseObject(response);
        // Failure means there is no parsed result or the errcode is not "0000". The message then
        // shows the response's description, or the raw response text when there was no JSON
        // result.
        if (result == null || !"0000".equals(result.getString("errcode"))) {
            throw new InvoiceCloudException(String.format(ResManager.loadKDString("发票云查询发票失败：%s", "CommonInvoiceServiceImpl_0", "fi-er-business"),
                    result == null ? response : result.getString("description")));
        }
        // fastjson converts the data array element by element into InvoiceVO.
        return result.getJSONArray("data").toJavaList(InvoiceVO.class);
    }

    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqParam request) throws InvoiceCloudException {
        // Not supported by this provider: the method always throws, so callers must handle
        // InvoiceCloudException.
        throw new InvoiceCloudException(ResManager.loadKDString("发票云服务商不支持该功能。", "CommonInvoiceServiceImpl_1", "fi-er-business"));
    }

    @Override
    public DeleteInvoiceRespParam deleteInvoicesByBillId(DeleteInvoiceReqParam request) throws InvoiceCloudException {
        throw new InvoiceCloudException(ResManager.loadKDString("发票云服务商不支持该功能。", "CommonInvoiceServiceImpl_1", "fi-er-business"));
    }

    @Override
    public ValidateInvocieRespParam validateInvocieBySerialNo(ValidateInvocieReqParam request) throws InvoiceCloudException {
        throw new InvoiceCloudException(ResManager.loadKDString("发票云服务商不支持该功能。", "CommonInvoiceServiceImpl_1", "fi-er-business"));
    }
}
