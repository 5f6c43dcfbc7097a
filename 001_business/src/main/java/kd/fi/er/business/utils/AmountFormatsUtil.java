/*
 * Turns amounts into display text through AmountUtils.formatMoneyByUser, using the current request
 * user plus a currency sign and precision. setAmountLabel takes the sign and precision from a
 * currency record and writes the formatted text into a label.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;

/**
 * @apiNote 金额格式化控制输出工具类
 */

public class AmountFormatsUtil {

    public static String getLabelAmountAfterFormat(BigDecimal labelCtrlAmount, int labelCtrlPressition) {
        return getLabelAmountAfterFormat("", labelCtrlAmount, labelCtrlPressition);
    }

    public static String getLabelAmountAfterFormat(String amountSign, BigDecimal labelCtrlAmount, int labelCtrlPressition) {
        // The user id from the request context is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        return AmountUtils.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), amountSign, labelCtrlPressition, labelCtrlAmount);
    }

    public static void setAmountLabel(Label labelId,DynamicObject currency, BigDecimal amount){
        int amountPrecition = currency.getInt("amtprecision");
        String amountSign = currency.getString("sign");
        labelId.setText(AmountFormatsUtil.getLabelAmountAfterFormat(amountSign, amount, amountPrecition));

    }
}
