/*
 * Fills a mobile page with the current user's fee standards when it is created, one entry row per
 * standard holding its type, dimension, expense item and a text summary of amount and usage limit.
 * When the query returns nothing, no rows are added and datatag is set to 0.
 */
package kd.fi.er.formplugin.amount.control;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.AmountUtils;

public class FeeStandardQueryPersonalMob extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        paintEntry();
    }

    private void paintEntry() {
        List<DynamicObject> myFeeStandard = FeeStandardHelper.queryMyFeeStandard();
        if (!myFeeStandard.isEmpty()) {
            // All rows are created in one batch and their values are written between beginInit and
            // endInit, rather than as user edits; updateView then sends the filled entry to the
            // client.
            getModel().beginInit();
            int[] rowIndexs = getModel().batchCreateNewEntryRow("entryentity", myFeeStandard.size());
            for (int i = 0; i < myFeeStandard.size(); i++) {
                getModel().setValue("stardardtype", myFeeStandard.get(i).get("stardardtype"), rowIndexs[i]);
                getModel().setValue("dimension", myFeeStandard.get(i).get("dimension"), rowIndexs[i]);
                getModel().setValue("feestandstr", getDesc(myFeeStandard.get(i)), rowIndexs[i]);
                getModel().setValue("expenseitem", myFeeStandard.get(i).get("expenseitem"), rowIndexs[i]);
            }
            getModel().endInit();
            getView().updateView("entryentity");
        } else {
            getModel().setValue("datatag", 0);
        }
    }

    /**
     * Formats the amount with the current user's money format, the currency sign and the currency
     * precision. With a positive ctlnumber, say 3, the text reads amount/次;3次/ followed by the
     * period text from getPeriodStr; zero or a negative count gives only amount/次.
     */
    private static String getDesc(DynamicObject feeStand) {
        BigDecimal standAmt = feeStand.getBigDecimal("standardamount");

        String ctrlPeriod = feeStand.getString("ctlperiod");
        int ctrlNum = feeStand.getInt("ctlnumber");
        if (ctrlNum > 0) {
            return String.format(ResManager.loadKDString("%1s/次;%2s次/%s",
                    "FeeStandardControlFormPlugin_1", "fi-er-formplugin"),
                    AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), feeStand.getString("currency.sign"),
                            feeStand.getInt("currency.amtprecision"), standAmt),
                    ctrlNum, FeeStandardHelper.getPeriodStr(ctrlPeriod));
        } else {
            return String.format(ResManager.loadKDString("%1s/次", "FeeStandardControlFormPlugin_2", "fi-er-formplugin"),
                    AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), feeStand.getString("currency.sign"),
                            feeStand.getInt("currency.amtprecision"), standAmt));
        }
    }
}
