/*
 * Checks that an amount label shows the currency sign, thousands separators and the currency's
 * precision, and that formatting with precision 0 rounds. For example, 1234.5 with sign ¥ and
 * precision 2 is expected as ¥1,234.50, and with precision 0 as 1,235.
 */
package kd.fi.er.business.utils;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AmountFormatsUtilTest {
    @Test
    public void labelShowsAmountWithCurrencySignAndPrecision() {
        Store.clear();
        Store.loadJson("{\"bd_currency\": [{\"id\": 1, \"number\": \"CNY\", \"sign\": \"¥\", \"amtprecision\": 2}]}");
        DynamicObject currency = BusinessDataServiceHelper.loadSingle(1L, "bd_currency");
        Label label = new Label("amountlabel");

        AmountFormatsUtil.setAmountLabel(label, currency, new BigDecimal("1234.5"));

        assertEquals("¥1,234.50", label.getText());
        assertEquals("1,235", AmountFormatsUtil.getLabelAmountAfterFormat(new BigDecimal("1234.5"), 0));
    }
}
