package kd.fi.er.business.invoicecloud.provider.service;

/**
 * 发票云服务商服务接口, 实现类由服务商配置 er_invoicecloudprovider 指定
 */
public interface IBeforeCreateExpenseItemEntryService {
}
