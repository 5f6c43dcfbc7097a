package kd.sdk.fi.er.extpoint.invoicecloud;

/**
 * 扩展点: 查询发票之后
 */
public interface AfterSelectInvoice {
}
