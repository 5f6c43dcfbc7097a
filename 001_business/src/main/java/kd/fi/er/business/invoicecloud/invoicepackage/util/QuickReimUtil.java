/*
 * Turns a comma-separated list of invoice serial numbers into an invoice cloud query and returns
 * the invoices, reporting failures on the form instead of throwing.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 一键报销工具
 */
public class QuickReimUtil {

    /**
     * 按发票流水号(逗号分隔)从发票云查询发票, 查询失败时提示并返回空集合
     */
    public static List<InvoiceVO> queryInvoice(String serialNo, InvoiceCloudCfgBO config, IFormView view) {
        if (StringUtils.isBlank(serialNo)) {
            // Blank input makes no remote call.
            return new ArrayList<>(0);
        }
        QueryInvoiceDetailBO queryBO = new QueryInvoiceDetailBO();
        // Splits on commas without trimming: "A, B" sends "A" and " B".
        queryBO.setSerialNos(Arrays.asList(serialNo.split(",")));
        queryBO.setConfig(config);
        try {
            return InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class).batchQueryInvoiceVosBySerialNos(queryBO);
        } catch (InvoiceCloudException e) {
            // Only InvoiceCloudException is caught; its message goes to the view's error
            // notification and the caller receives an empty, modifiable list.
            view.showErrorNotification(e.getMessage());
            return new ArrayList<>(0);
        }
    }
}
