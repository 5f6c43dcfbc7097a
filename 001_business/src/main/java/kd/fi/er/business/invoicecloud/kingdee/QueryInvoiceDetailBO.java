/*
 * A mutable request for a batch invoice lookup: QuickReimUtil fills in the serial numbers and the
 * configuration, and CommonInvoiceServiceImpl reads them to build and encrypt the query.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.List;

import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;

/**
 * 发票明细查询参数: 发票流水号及公司的发票云配置
 */
public class QueryInvoiceDetailBO {

    private List<String> serialNos;
    private InvoiceCloudCfgBO config;

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public InvoiceCloudCfgBO getConfig() {
        return config;
    }

    public void setConfig(InvoiceCloudCfgBO config) {
        this.config = config;
    }
}
