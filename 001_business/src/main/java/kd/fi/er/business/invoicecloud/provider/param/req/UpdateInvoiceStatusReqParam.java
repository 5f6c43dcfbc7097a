package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 发票云服务商请求参数
 */
public class UpdateInvoiceStatusReqParam {
}
