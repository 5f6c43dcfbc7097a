/*
 * Sums and converts amounts for entry collections. It groups by currency primary key, totals a
 * field, converts original amounts to the bill currency with a rate and quote type, and formats a
 * figure with a currency sign. All rounding uses HALF_UP.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.reimburse.AmountObject;

/**
 * 金额工具类
 */
public class AmountUtils {

    /**
     * 按币别汇总分录金额, key为币别主键文本
     *
     * @param entry         分录
     * @param currencyField 币别字段
     * @param amountField   金额字段
     */
    public static Map<String, BigDecimal> groupByCurrency(DynamicObjectCollection entry, String currencyField, String amountField) {
        // LinkedHashMap keeps the currencies in the order their first rows appear.
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        for (DynamicObject row : entry) {
            // merge adds to the running total per currency; for example, keys 1, 2, 1 with 10, 5,
            // 2.5 give 12.5 for key 1 and 5 for key 2, and Map.merge throws on a null amount.
            amounts.merge(currencyKey(row, currencyField), row.getBigDecimal(amountField), BigDecimal::add);
        }
        return amounts;
    }

    /**
     * 按币别汇总分录的原币金额, key为币别主键文本。本位币金额、汇率与换算方式字段不参与计算
     *
     * @param quoteTypeField    换算方式字段
     * @param entry             分录
     * @param orgiAmountField   原币金额字段
     * @param currAmountField   本位币金额字段
     * @param currencyField     币别字段
     * @param exchangeRateField 汇率字段
     */
    public static Map<String, AmountObject> groupByCurrencyToObject(String quoteTypeField, DynamicObjectCollection entry,
            String orgiAmountField, String currAmountField, String currencyField, String exchangeRateField) {
        Map<String, AmountObject> amounts = new LinkedHashMap<>();
        for (DynamicObject row : entry) {
            // One AmountObject is created the first time each currency appears, and each row's
            // original amount is added to it.
            amounts.computeIfAbsent(currencyKey(row, currencyField), key -> new AmountObject())
                    .add(row.getBigDecimal(orgiAmountField));
        }
        return amounts;
    }

    /**
     * 汇总分录行的金额字段, 无分录时为0
     */
    public static BigDecimal getEntryAmount(DynamicObjectCollection entry, String amountField) {
        // Example: rows of 10.5 and 4.5 give 15.0.
        return entry.stream().map(row -> row.getBigDecimal(amountField)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 按用户的数字格式显示金额: 币别符号加按精度四舍五入、千分位分隔的金额, 如 ¥1,234.50
     *
     * @param userId    用户
     * @param sign      币别符号
     * @param precision 精度
     * @param amount    金额
     */
    public static String formatMoneyByUser(long userId, String sign, int precision, BigDecimal amount) {
        // The pattern for precision 2 is #,##0.00; precision 0 drops the decimal part.
        DecimalFormat format = new DecimalFormat(precision > 0 ? "#,##0." + "0".repeat(precision) : "#,##0");
        // Rounding with HALF_UP before formatting avoids DecimalFormat's default half-even rule,
        // so 0.125 at precision 2 shows 0.13; a null sign prints as empty text and a null amount
        // as 0.
        return (sign == null ? "" : sign) + format.format(amount == null ? BigDecimal.ZERO : amount.setScale(precision, RoundingMode.HALF_UP));
    }

    /**
     * 原币金额按汇率换算为本位币金额: 换算方式"1"为间接汇率(原币÷汇率), 其余为直接汇率(原币×汇率), 按精度四舍五入
     *
     * @param amount    原币金额
     * @param rate      汇率
     * @param precision 本位币精度
     * @param quoteType 换算方式
     */
    public static BigDecimal getCurrencyAmount(BigDecimal amount, BigDecimal rate, int precision, String quoteType) {
        // A null amount counts as 0 and a null rate as 1.
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        BigDecimal exchangeRate = rate == null ? BigDecimal.ONE : rate;
        if ("1".equals(quoteType)) {
            // divide uses the target precision directly; a zero rate throws ArithmeticException.
            return value.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        }
        return value.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 币别的金额精度, 未找到币别时为2
     */
    public static int getCurrencyPrecision(Object currencyId) {
        // A null id skips the query; a currency that isn't found also gives 2.
        DynamicObject currency = currencyId == null ? null : QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(currencyId))});
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    private static String currencyKey(DynamicObject row, String currencyField) {
        // The key is the text form of the currency primary key, so rows with the same currency
        // collapse together.
        return String.valueOf(ErCommonUtils.getPk(row.get(currencyField)));
    }
}
