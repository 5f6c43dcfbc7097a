package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * 发票云服务商响应参数
 */
public class DeleteVoucherResp {
}
