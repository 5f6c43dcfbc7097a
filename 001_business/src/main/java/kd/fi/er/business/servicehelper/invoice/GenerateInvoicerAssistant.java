/*
 * Flattens the entry rows of an invoice-setting object into string maps that calculateInvoiceSet
 * later reads by key.
 */
package kd.fi.er.business.servicehelper.invoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商旅开票设置
 */
public class GenerateInvoicerAssistant {

    /**
     * 开票设置(er_invoicesetting)的开票明细: 每行的业务类型(operationtype)、开票项目(serviceitem)、税率(taxrate)及服务商
     */
    public static List<Map<String, String>> getInvoiceSetting(DynamicObject invoiceSetting, String server) {
        // An invoice setting with no entry rows yields an empty list, not null.
        List<Map<String, String>> settings = new ArrayList<>();
        for (DynamicObject row : invoiceSetting.getDynamicObjectCollection("entryentity")) {
            Map<String, String> setting = new HashMap<>();
            setting.put("operationtype", row.getString("operationtype"));
            setting.put("serviceitem", row.getString("serviceitem"));
            // toPlainString keeps the rate free of exponent notation, so new BigDecimal in
            // calculateInvoiceSet parses it back unchanged; e.g. 6.00 stays "6.00".
            setting.put("taxrate", row.getBigDecimal("taxrate").toPlainString());
            // The caller's server is copied onto every row.
            setting.put("server", server);
            settings.add(setting);
        }
        return settings;
    }
}
