/*
 * Sets the contract each invoice-cloud provider must meet: batch lookup by serial number, status
 * update, deletion by bill, validation, and voucher save or delete. InvoiceServiceFactory looks
 * implementations up by this interface's name, so whichever provider is active supplies these
 * methods. The voucher methods have null-returning defaults, so a provider may leave them
 * unimplemented.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

/**
 * 定义对接发票云的基础功能，主要包含：发票批量查询、发票状态变更、发票删除、发票验证
 *
 */
public interface CommonInvoiceService {
    /**
     * 通过发票唯一编号集合批量查询发票
     *
     * @param queryBO 查询参数
     */
    @Deprecated
    List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO) throws InvoiceCloudException;

    /**
     * Extension-aware overload; by default it ignores the plugin proxy and delegates to the
     * deprecated one-argument form. A provider must override it to apply AfterSelectInvoice
     * plugins to the result.
     */
    default List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws InvoiceCloudException {
        return batchQueryInvoiceVosBySerialNos(queryBO);
    }

    /**
     * 更新对应发票的使用状态
     */
    UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqParam request) throws InvoiceCloudException;


    /**
     * 通过单据删除对应的发票
     */
    DeleteInvoiceRespParam deleteInvoicesByBillId(DeleteInvoiceReqParam request) throws InvoiceCloudException;


    /**
     * 通过发票唯一检查码校验发票
     */
    ValidateInvocieRespParam validateInvocieBySerialNo(ValidateInvocieReqParam request) throws InvoiceCloudException;


    /**
     * 把对应的单据的摘要，录入人，费用承担者等信息同步到凭证信息
     */
    default SaveVoucherResp saveVoucher(SaveVoucherRequestParam request) {
        // Default for providers without voucher sync; callers get null, not a response, and must
        // check for it.
        return null;
    }


    /**
     * 把对应的单据的摘要，录入人，费用承担者等信息从凭证表删除
     */
    default DeleteVoucherResp deleteVoucher(DeleteVoucherRequestParam request) {
        // Like saveVoucher, a provider that does not override this yields null.
        return null;
    }
}
