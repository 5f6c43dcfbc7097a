/*
 * Supplies order converters with a fixed starting amount.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import java.math.BigDecimal;

/**
 * 携程订单转换工具
 */
public class ConvertUtil {

    /**
     * @return 携程尚未回传实际金额时订单的初始金额
     */
    public static BigDecimal getOrderAmountInit() {
        // Returns the shared immutable zero constant, which has scale 0.
        return BigDecimal.ZERO;
    }
}
