package kd.fi.er.business.daily.reimburse;

import java.math.BigDecimal;

/**
 * 同一币别的金额汇总: 原币金额与本位币金额
 */
public class AmountObject {

    private BigDecimal orgiAmount = BigDecimal.ZERO;

    private BigDecimal currAmount = BigDecimal.ZERO;

    public BigDecimal getOrgiAmount() {
        return orgiAmount;
    }

    public BigDecimal getCurrAmount() {
        return currAmount;
    }

    /**
     * 累加一行的原币金额与本位币金额
     */
    public void add(BigDecimal orgi, BigDecimal curr) {
        orgiAmount = orgiAmount.add(orgi);
        currAmount = currAmount.add(curr);
    }
}
