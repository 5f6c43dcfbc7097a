/*
 * A running total of original-currency amounts that starts at zero and grows by add.
 */
package kd.fi.er.business.daily.reimburse;

import java.math.BigDecimal;

/**
 * 同一币别的金额汇总: 原币金额
 */
public class AmountObject {

    private BigDecimal orgiAmount = BigDecimal.ZERO;

    public BigDecimal getOrgiAmount() {
        return orgiAmount;
    }

    /**
     * 累加一行的原币金额
     */
    public void add(BigDecimal orgi) {
        // BigDecimal is immutable, so the sum is reassigned.
        orgiAmount = orgiAmount.add(orgi);
    }
}
