/*
 * Keeps the travel reimbursement form's amounts consistent from bottom to top. Detail rows under
 * each trip row hold original-currency amounts converted to the bill currency, trip rows sum their
 * details, and the header sums the trip rows and derives the payable amount.
 * recalcReimburseAmountField starts the chain, updateTripEntryAndHeadAmount sums one trip,
 * updateTripApproveInfo sums the approved amounts, and updateTitleAmountTotal rolls up the header,
 * so calling a later step alone leaves earlier totals stale. The remaining methods refresh labels
 * and currency fields in the view.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.model.ChangeField;

/**
 * 差旅报销单金额联动: 差旅明细(entryentity)、行程(tripentry)与单头金额
 */
public class AmountChangeUtil {

    /**
     * 明细币别到单据本位币(单头currency)的汇率, 汇率表 bd_exrate(原币cur, 目标币orgcur, 汇率excval, 换算方式quotetype)。
     * 与本位币相同时汇率为1; 未维护汇率时返回空, 由调用方取默认值
     */
    public static Map<String, Object> getCurrentEntryExchangeRate(Long currencyId, IDataModel model) {
        Map<String, Object> exchange = new HashMap<>();
        // getPk reads the header currency's primary key so it can be compared with the detail
        // currency.
        Long billCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        // A null detail currency is treated as the bill currency; quote type 0 means multiply, so
        // the rate of 1 leaves amounts unchanged.
        if (currencyId == null || currencyId.equals(billCurrencyId)) {
            exchange.put("quoteType", "0");
            exchange.put("exchangeRate", BigDecimal.ONE);
            return exchange;
        }
        // Only the pair from detail currency to bill currency is searched; a rate stored in the
        // reverse direction is not used.
        DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate", "excval,quotetype",
                new QFilter[]{new QFilter("cur", "=", currencyId), new QFilter("orgcur", "=", billCurrencyId)});
        // Without a row the map stays empty, so callers see neither a quoteType nor an
        // exchangeRate key.
        if (rate != null) {
            exchange.put("quoteType", rate.getString("quotetype"));
            exchange.put("exchangeRate", rate.getBigDecimal("excval"));
        }
        return exchange;
    }

    /**
     * 按明细的汇率重算本位币金额(entryamount、entryappamount), 再汇总行程及单头金额
     *
     * @param refreshView 是否刷新明细分录界面
     */
    public static void recalcReimburseAmountField(IFormView view, IDataModel model, int tripRowIndex, List<Integer> rowIndexs, boolean refreshView) {
        // Precision comes from the header currency and defaults to 2 when it isn't found.
        int precision = AmountUtils.getCurrencyPrecision(model.getValue("currency"));
        for (Integer rowIndex : rowIndexs) {
            DynamicObject detail = getDetail(model, tripRowIndex, rowIndex);
            BigDecimal rate = detail.getBigDecimal("exchangerate");
            String quoteType = detail.getString("detailquotetype");
            // Rate and quote type are read from each detail row; for example, 100 at rate 7.1
            // gives 710.00 when multiplying and 14.08 when quote type is 1.
            model.setValue("entryamount", AmountUtils.getCurrencyAmount(detail.getBigDecimal("orientryamount"), rate, precision, quoteType), rowIndex, tripRowIndex);
            model.setValue("entryappamount", AmountUtils.getCurrencyAmount(detail.getBigDecimal("orientryappamount"), rate, precision, quoteType), rowIndex, tripRowIndex);
        }
        // Runs after all rows are converted, so the trip and header sums see the new amounts.
        updateTripEntryAndHeadAmount(view, model, tripRowIndex);
        if (refreshView) {
            view.updateView("entryentity");
        }
    }

    /**
     * 更新行程的核定信息: 核定原币合计(tripapporiamount)、核定本位币合计(tripappamount), 及单头核定金额
     *
     * @param refreshView 是否刷新行程分录界面
     */
    public static void updateTripApproveInfo(IDataModel model, IFormView view, int tripRowIndex, int rowIndex, boolean refreshView) {
        DynamicObjectCollection details = getDetails(model, tripRowIndex);
        // Both approved totals are rebuilt from every detail row of the trip, not adjusted by the
        // changed row alone.
        model.setValue("tripapporiamount", sumAmountBy(details, "orientryappamount"), tripRowIndex);
        model.setValue("tripappamount", sumAmountBy(details, "entryappamount"), tripRowIndex);
        // Header totals are recomputed after the trip row, so they include the new approved sums.
        updateTitleAmountTotal(model);
        if (refreshView) {
            view.updateView("tripentry");
        }
    }

    /**
     * 差旅明细标题金额: 行程核定本位币合计
     */
    public static void updateTripEntryTitleAmountLabel(IFormView view, IDataModel model) {
        Label label = view.getControl("tripentryamountlabel");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (label != null && currency != null) {
            // Shows the sum of approved bill-currency amounts across all trips, formatted with the
            // header currency; without the label control or a currency nothing changes.
            AmountFormatsUtil.setAmountLabel(label, currency, sumAmountBy(model.getEntryEntity("tripentry"), "tripappamount"));
        }
    }

    /**
     * 单头金额由行程汇总: 报销金额(amount)、核定金额(approveamount)、付款金额(encashamount = 核定金额 - 冲销金额)
     */
    public static void updateTitleAmountTotal(IDataModel model) {
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        BigDecimal approveAmount = sumAmountBy(trips, "tripappamount");
        model.setValue("amount", sumAmountBy(trips, "tripamount"));
        model.setValue("approveamount", approveAmount);
        // The payable amount uses the stored offset total; for example, approved 1000 minus offset
        // 300 gives 700.
        model.setValue("encashamount", approveAmount.subtract(model.getDataEntity().getBigDecimal("totaloffsetamount")));
    }

    public static BigDecimal sumAmountBy(DynamicObjectCollection rows, String field) {
        return AmountUtils.getEntryAmount(rows, field);
    }

    /**
     * 价外费用(出入项金额): 抵扣时为税额中未确认的部分(税额 - 确认增值税), 不抵扣时为0
     */
    public static void updateInOutAmount(IDataModel model, int rowIndex, int tripRowIndex, ChangeField changeField) {
        DynamicObject detail = getDetail(model, tripRowIndex, rowIndex);
        BigDecimal inOutAmount = detail.getBoolean("offset")
                ? detail.getBigDecimal("taxamount").subtract(detail.getBigDecimal("approvetax")) : BigDecimal.ZERO;
        model.setValue("iteminoutamount", inOutAmount, rowIndex, tripRowIndex);
    }

    /**
     * 行程金额由明细汇总(报销本位币tripamount及核定信息), 再更新单头
     */
    public static void updateTripEntryAndHeadAmount(IFormView view, IDataModel model, int tripRowIndex) {
        // An index outside the trip rows, such as -1, does nothing.
        if (tripRowIndex < 0 || tripRowIndex >= model.getEntryRowCount("tripentry")) {
            return;
        }
        model.setValue("tripamount", sumAmountBy(getDetails(model, tripRowIndex), "entryamount"), tripRowIndex);
        // Refresh is suppressed here, so the caller decides whether to redraw.
        updateTripApproveInfo(model, view, tripRowIndex, -1, false);
        updateTripEntryTitleAmountLabel(view, model);
    }

    /**
     * 明细变化后重算冲销: 校验冲销时冲销金额不超过核定金额, 付款金额为核定金额减冲销金额
     */
    public static void loanClearEntryChange(IFormView view, IDataModel model, String loanCheckType) {
        BigDecimal approveAmount = model.getDataEntity().getBigDecimal("approveamount");
        BigDecimal offsetAmount = ReimburseUtils.sumOffsetAmount(model, view);
        // Capping applies only when a check type other than 0 is given. Approved 500 with offsets
        // of 800 becomes offset 500 and payable 0; with no check, payable is -300.
        if (loanCheckType != null && !"0".equals(loanCheckType) && offsetAmount.compareTo(approveAmount) > 0) {
            offsetAmount = approveAmount;
        }
        model.setValue("totaloffsetamount", offsetAmount);
        model.setValue("encashamount", approveAmount.subtract(offsetAmount));
    }

    public static void showPayAmountLable(IDataModel model, Label label, String amountField) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency != null) {
            // Shows the chosen amount field formatted with the header currency; nothing is shown
            // when currency is empty.
            AmountFormatsUtil.setAmountLabel(label, currency, (BigDecimal) model.getValue(amountField));
        }
    }

    /**
     * 不含税金额 = 核定金额 - 确认增值税, 未确认时减可抵扣税额
     */
    public static BigDecimal getNoTaxAmount(BigDecimal oriAppAmount, BigDecimal deductibleTax, BigDecimal approveTax) {
        // A non-zero confirmed VAT takes precedence: 1060 with deductible 60 and confirmed 0 gives
        // 1000, and with confirmed 50 it gives 1010.
        return oriAppAmount.subtract(approveTax.signum() != 0 ? approveTax : deductibleTax);
    }

    /**
     * 币别显示在行程上: 行程的明细取行程的币别、汇率及换算方式
     */
    public static void refreshCurrencyShowInTripEntryAmount(IFormView view, IDataModel model, DynamicObject tripEntry) {
        // Values are set on the row objects directly, not through model.setValue, and then the
        // whole detail grid is redrawn.
        for (DynamicObject detail : tripEntry.getDynamicObjectCollection("entryentity")) {
            detail.set("entrycurrency", tripEntry.get("tripcurrency"));
            detail.set("exchangerate", tripEntry.get("tripexchangerate"));
            detail.set("detailquotetype", tripEntry.get("tripquotetype"));
        }
        view.updateView("entryentity");
    }

    /**
     * 币别显示在明细上: 刷新该明细(为空时全部明细)的币别相关字段
     */
    public static void refreshCurrencyShowInExpenseEntryAmount(IFormView view, IDataModel model, DynamicObject tripEntry, DynamicObject detail) {
        if (detail == null) {
            view.updateView("entryentity");
            return;
        }
        // indexOf finds the row within this trip's details; it is -1 if detail is not in that
        // collection.
        int rowIndex = tripEntry.getDynamicObjectCollection("entryentity").indexOf(detail);
        ErCommonUtils.updateView(view, rowIndex, new String[]{"entrycurrency", "exchangerate", "detailquotetype"});
    }

    static DynamicObjectCollection getDetails(IDataModel model, int tripRowIndex) {
        // getEntryRowEntity fetches the trip row by index; its details are the nested entryentity
        // collection.
        return model.getEntryRowEntity("tripentry", tripRowIndex).getDynamicObjectCollection("entryentity");
    }

    /**
     * 行程分录第 tripRowIndex 行下的第 rowIndex 行差旅明细
     */
    public static DynamicObject getDetail(IDataModel model, int tripRowIndex, int rowIndex) {
        // An index past the trip's details throws IndexOutOfBoundsException from the collection.
        return getDetails(model, tripRowIndex).get(rowIndex);
    }
}
