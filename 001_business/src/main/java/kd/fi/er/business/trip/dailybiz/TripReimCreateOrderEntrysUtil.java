/*
 * Works out the service-fee tax for a trip order from its invoice settings and returns the results
 * in a map keyed by field name.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;

/**
 * 商旅订单生成差旅明细
 */
public class TripReimCreateOrderEntrysUtil {

    /**
     * 按开票设置计算订单的税额: 开票项目为服务费时, 服务费税额(serviceamounttax) = 服务费 / (1 + 税率) * 税率, 保留2位;
     * 合计税额(totaltax)为传入税额加服务费税额。无开票设置时不计税
     */
    public static Map<String, Object> calculateInvoiceSet(DynamicObject orderBill, List<Map<String, String>> invoiceSettings,
            BigDecimal ticketAmount, BigDecimal totalTax, Serviceitem serviceitem) {
        Map<String, Object> result = new HashMap<>();
        // Without settings the map comes back empty, so callers find neither serviceamounttax nor
        // totaltax.
        if (invoiceSettings == null) {
            return result;
        }
        for (Map<String, String> setting : invoiceSettings) {
            // Both the argument and the row must be SERVICE. If several rows match, the last one's
            // values win, because each recomputes totaltax from the passed totalTax.
            if (serviceitem == Serviceitem.SERVICE && Serviceitem.SERVICE.name().equals(setting.get("serviceitem"))) {
                // Dividing by 100 always terminates, so no scale is needed here.
                BigDecimal rate = new BigDecimal(setting.get("taxrate")).divide(BigDecimal.valueOf(100));
                // Worked example: servicefee 106 and taxrate "6" give rate 0.06; 106 / 1.06 =
                // 100.0000000000, and times 0.06 that is 6.00, so totaltax = totalTax + 6.00.
                BigDecimal serviceTax = orderBill.getBigDecimal("servicefee").divide(BigDecimal.ONE.add(rate), 10, RoundingMode.HALF_UP)
                        .multiply(rate).setScale(2, RoundingMode.HALF_UP);
                result.put("serviceamounttax", serviceTax);
                result.put("totaltax", totalTax.add(serviceTax));
            }
        }
        return result;
    }
}
