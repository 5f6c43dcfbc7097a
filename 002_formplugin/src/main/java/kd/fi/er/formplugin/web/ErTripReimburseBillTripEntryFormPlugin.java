/*
 * Reacts to edits on a trip reimbursement bill whose trip rows ("tripentry") each hold expense
 * detail rows ("entryentity"). propertyChanged switches on the changed field's name, and its
 * blocks are not exclusive. Currency and rate edits reload rates and recompute amounts. Amount,
 * tax and offset edits cascade into approved amounts, deductible tax, no-tax price, trip and
 * header totals and invoice in/out amounts, mostly through AmountChangeUtil, OffsetUtils and
 * ReimburseUtils. Unless a monthly-settlement row returns early, every change ends with a pass
 * over details linked to vehicle orders ("er_vehiclebill"), using order and invoice-setting
 * lookups cached in instance fields per company. afterDeleteRow and afterBindData refresh totals
 * and labels after row deletion and on load.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 差旅报销单 差旅明细 列表面板
 */
public class ErTripReimburseBillTripEntryFormPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(ErTripReimburseBillTripEntryFormPlugin.class);
    /**
     * Settlement type code tested against each detail's "settlementtype". Rows with this value are
     * skipped by the expense item branch, end propertyChanged early in the orientryamount branch,
     * keep the airport fee in the deductible tax base, and drive the trip currency in
     * afterBindData.
     */
    public static final String MONTHLY_TYPE = "2";
    public static final BigDecimal AIRPORT_BUILD_TAX = new BigDecimal("50");
    /**
     * Company id for which the cached lookups below were built. It starts as null, so the first
     * property change always loads them, and they are rebuilt only when the bill's company id
     * changes.
     */
    private Long selfCompanyId = null;
    /**
     * Primary key of the expense item returned for order operation type G. Details carrying this
     * item are left out of the vehicle-order checks. It stays null when no such item is found.
     */
    private Long selfFeeId = null;
    /**
     * Company parameter "ticketservicesplit". When it is 0, tax on a vehicle-order detail comes
     * from the order's service fee through calcServiceFee; any other value zeroes the tax. It
     * holds 1 until first loaded.
     */
    private int selfTicketservicesplit = 1;
    /**
     * Vehicle order rows (status, service fee, server, product type, total, operation type)
     * grouped by order number. It is built from the detail rows present when the company id last
     * changed.
     */
    private Map<String,List<DynamicObject>> selfVehicleBillMap = null;
    /**
     * Enabled "er_invoicesetting" records grouped by their "isp" value, which is matched against a
     * vehicle order's "server" in calcServiceFee.
     */
    private Map<String, List<DynamicObject>> selfInvoiceSettingObjectMap = null;

    

    /**
     * Handles one field change. Only the first ChangeData of the change set is read, so its row
     * index and parent (trip) row index stand for the whole event. For detail fields the parent
     * index is the trip row. Several independent if-blocks may run for one field. After them, the
     * vehicle-order pass always runs unless the orientryamount block returned early for a monthly
     * row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeValue = changeSet[0];
        Object propValue = changeValue.getNewValue();
        // The data entity is read with its entry rows (true), because later blocks walk tripentry
        // and entryentity directly by index.
        DynamicObject dataEntity = model.getDataEntity(true);

        Integer entryRowIndex = null;
        DynamicObject costcompany = null;
        // The bill type may not declare these fields, so the type is checked first. Both values
        // are used only by the invoice-cloud path of the expense item block, where a missing field
        // stays null.
        if ( dataEntity.getDynamicObjectType().getProperty("costcompany")!=null ) {
            costcompany = dataEntity.getDynamicObject("costcompany");
        }
        DynamicObject company = null;
        if ( dataEntity.getDynamicObjectType().getProperty("company")!=null ) {
            company = dataEntity.getDynamicObject("company");
        }


        // Currency or rate of a detail row changed. Row index is the detail, parent index the trip
        // row.
        if (StringUtils.equalsIgnoreCase(propertyName, "entrycurrency") || StringUtils.equalsIgnoreCase(propertyName, "exchangerate")) {
            if (StringUtils.equalsIgnoreCase(propertyName, "entrycurrency")) {
                // The currency cannot be cleared: a null new value is replaced by the old one and
                // written back. The rate lookup below then uses the old currency.
                if (null == propValue) {
                    propValue = propValue == null ? changeValue.getOldValue() : propValue;
                    model.setValue("entrycurrency", propValue, changeValue.getRowIndex(), changeValue.getParentRowIndex());
                }

                Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(propValue), model);
                // The lookup may lack entries, so quote type falls back to "0" and the rate to 1.
                String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                // detailquotetype is written only when the form defines it. Later conversions read
                // it back per row.
                if ( model.getProperty("detailquotetype") != null ) {
                    model.setValue("detailquotetype", quoteType, changeValue.getRowIndex(), changeValue.getParentRowIndex());
                }
                model.setValue("exchangerate", exchangeRate, changeValue.getRowIndex(), changeValue.getParentRowIndex());
            }
            // 更新币别相关的信息
            getPropEntryCurrencyExchangeRate(this.getView(), model, changeValue);
            //重新计算差旅行、报销单头金额字段
            entryRowIndex = changeSet[0].getRowIndex();
            // Only the changed detail is recalculated against its trip row, and its approval info
            // is refreshed next, so totals follow the new rate.
            AmountChangeUtil.recalcReimburseAmountField(this.getView(), model, changeSet[0].getParentRowIndex(), Lists.newArrayList(new Integer[]{entryRowIndex}), false);
            AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), changeSet[0].getParentRowIndex(), entryRowIndex, false);
            // For a direct rate edit, curprice is rederived as price converted at the new rate.
            // The rounding precision comes from the header "currency", while the price block below
            // uses the row's entrycurrency.
            if (StringUtils.equalsIgnoreCase(propertyName, "exchangerate") && propValue != null) {
                BigDecimal price = (BigDecimal) model.getValue("price" , changeValue.getRowIndex(), changeValue.getParentRowIndex());
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                String detailquotetype = (String) model.getValue("detailquotetype", changeValue.getRowIndex(), changeValue.getParentRowIndex());
                model.setValue("curprice", AmountUtils.getCurrencyAmount(price,  (BigDecimal)propValue, AmountUtils.getCurrencyPrecision(currency.getPkValue()), detailquotetype), changeValue.getRowIndex(), changeValue.getParentRowIndex());
            }


        }
        // Currency or rate on a trip row. The row index is the trip row itself, so values are set
        // without a parent index.
        if (StringUtils.equalsIgnoreCase(propertyName, "tripcurrency") || StringUtils.equalsIgnoreCase(propertyName, "tripexchangerate")) {
            if (StringUtils.equalsIgnoreCase(propertyName, "tripcurrency")) {
                // As with entrycurrency, clearing the trip currency restores the old value.
                if (null == propValue) {
                    propValue = propValue == null ? changeValue.getOldValue() : propValue;
                    model.setValue("tripcurrency", propValue, changeValue.getRowIndex());
                }

                Map<String, Object> currentEntryExchangeRate = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(propValue), model);
                String tripQuoteType = ObjectUtils.defaultIfNull((String) currentEntryExchangeRate.get("quoteType"), "0");
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) currentEntryExchangeRate.get("exchangeRate"), BigDecimal.ONE);
                if (model.getProperty("tripquotetype") != null) {
                    model.setValue("tripquotetype", tripQuoteType, changeValue.getRowIndex());
                }
                model.setValue("tripexchangerate", exchangeRate, changeValue.getRowIndex());
            }
            // 更新币别相关的信息
            getPropEntryCurrencyExchangeRate(this.getView(), model, changeValue);
            //重新计算差旅费用字面、报销单头金额字段
            DynamicObjectCollection entryItemEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(changeSet[0].getRowIndex()).getDynamicObjectCollection("entryentity");
            // Every detail under the changed trip row is recalculated, because the trip-level rate
            // feeds all of them. With no details, only the currency refresh above runs.
            if (entryItemEntrys != null && !entryItemEntrys.isEmpty()) {
                // Builds the index list 0..n-1. For three details this gives [0, 1, 2], passed to
                // the recalculation and then to the approval update one row at a time.
                List<Integer> entryItemRows = Stream.iterate(0, i -> i + 1).limit(entryItemEntrys.size()).collect(Collectors.toList());
                AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(), changeSet[0].getRowIndex(), entryItemRows, true);
                entryItemRows.forEach(rowIndex -> {
                    AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), changeSet[0].getRowIndex(), rowIndex, true);
                });
            }
        }
        // 发票原币金额 更新 报销原币金额
        if (StringUtils.equalsIgnoreCase(propertyName, "orientryamount")) {
            // The invoice amount is copied into the approved original amount inside
            // beginInit/endInit, which keeps the copy from running the orientryappamount block.
            // The grid cell is then refreshed by hand.
            model.beginInit();
            model.setValue("orientryappamount", changeSet[0].getNewValue(), changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex());
            model.endInit();
            this.getView().updateView("orientryappamount",changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex());

            entryRowIndex = changeSet[0].getRowIndex();
            int parentEntryIndex = changeSet[0].getParentRowIndex();
            DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry").get(parentEntryIndex)
                    .getDynamicObjectCollection("entryentity");
            DynamicObject curEntry = reimburseDetails.get(entryRowIndex);
            // For a monthly row this return ends propertyChanged entirely, so deductible tax,
            // price and the vehicle-order pass at the end are all skipped.
            if (MONTHLY_TYPE.equals(curEntry.getString("settlementtype"))) {
                return;
            }
            // Order matters: deductible tax is recomputed first, and updatePrice then derives the
            // no-tax price from the approved amount minus that tax.
            recalcDeductibletax(changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex());
            AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(), changeSet[0].getParentRowIndex(), Collections.singletonList(changeSet[0].getRowIndex()), true);
            AmountChangeUtil.updateTripApproveInfo(this.getModel(),this.getView(),changeSet[0].getParentRowIndex(),changeSet[0].getRowIndex(), true);
            updatePrice(model, changeSet);
        }

        // Either amount changing only refreshes the trip grid's title total label.
        if (Arrays.asList("entryamount", "entryappamount").contains(propertyName)) {
            AmountChangeUtil.updateTripEntryTitleAmountLabel(this.getView(), this.getModel());
        }



        if ("curprice".equals(propertyName)) {
            // curprice feeds the trip row's no-tax total, so the parent (trip) index is passed.
            CalculateTripSumUtil.calculateAppnotaxamount(this.getView(), changeSet[0].getParentRowIndex());
        }

        // Tax rate or airport fee edits recompute amounts and price, but do not rerun
        // recalcDeductibletax.
        if (StringUtils.equalsIgnoreCase(propertyName, "taxrate") || StringUtils.equalsIgnoreCase(propertyName, "airportconstructionfee")) {
            AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(), changeSet[0].getParentRowIndex(), Collections.singletonList(changeSet[0].getRowIndex()), true);
            AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), changeSet[0].getParentRowIndex(), changeSet[0].getRowIndex(), true);
            updatePrice(model, changeSet);
        }
        // Approved original amount edited. It drives the local approved amount, trip totals and
        // deductible tax.
        if (StringUtils.equalsIgnoreCase(propertyName, "orientryappamount")) {
            entryRowIndex = changeSet[0].getRowIndex();
            int parentEntryIndex = changeSet[0].getParentRowIndex();
            BigDecimal reimburseAppAmountOri = (BigDecimal) changeSet[0].getNewValue();
            DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry").get(parentEntryIndex)
                    .getDynamicObjectCollection("entryentity");
            DynamicObject curEntry = reimburseDetails.get(entryRowIndex);
            BigDecimal orientryamount = dataEntity.getDynamicObjectCollection("tripentry").get(parentEntryIndex)
                    .getDynamicObjectCollection("entryentity").get(entryRowIndex)
                    .getBigDecimal("orientryamount");
            // The approved amount may not exceed the invoice amount. With orientryamount 100 and
            // an entry of 120, the value is reset to 100 and the capped figure is used below.
            if (reimburseAppAmountOri.compareTo(orientryamount) > 0) {
                reimburseAppAmountOri = orientryamount;
                model.setValue("orientryappamount", reimburseAppAmountOri, entryRowIndex, parentEntryIndex);
            }
            BigDecimal exchangeRate = curEntry.getBigDecimal("exchangerate");
            // A missing or near-zero rate (absolute value under 0.000001) counts as 1, so the
            // local amount equals the original amount instead of becoming zero.
            exchangeRate = (exchangeRate == null || exchangeRate.abs().compareTo(BigDecimal.valueOf(0.000001)) < 0) ? BigDecimal.ONE : exchangeRate;
            String detailquotetype = (String) model.getValue("detailquotetype", entryRowIndex, parentEntryIndex);
            DynamicObject entrycurrency = (DynamicObject) model.getValue("entrycurrency", entryRowIndex, parentEntryIndex);
            // Local approved amount is the capped original amount converted at the row rate,
            // rounded to the precision of the row's entry currency.
            model.setValue("entryappamount", AmountUtils.getCurrencyAmount(reimburseAppAmountOri, exchangeRate,  AmountUtils.getCurrencyPrecision(entrycurrency.getPkValue()), detailquotetype), entryRowIndex, parentEntryIndex);
            // 更新 差旅申请原币合计 、原币确认增值税、本币确认增值税、差旅发票含税费用合计列
            AmountChangeUtil.updateTitleAmountTotal(this.getModel());

            // 重新计算行的差旅申请原币
            model.beginInit();
            // The trip's approved original total is summed over all its details and written in
            // init mode, so the write starts no further change handling.
            BigDecimal tripApporiAmount = AmountChangeUtil.sumAmountBy(reimburseDetails, "orientryappamount");
            model.setValue("tripapporiamount", tripApporiAmount, parentEntryIndex);
            model.endInit();

            // 重新计算行的差旅预算原币
            BigDecimal tripAppAmount = AmountChangeUtil.sumAmountBy(reimburseDetails, "entryappamount");
            // The trip's local approved total is set normally, unlike the original total above,
            // and approval info for the changed detail follows.
            model.setValue("tripappamount", tripAppAmount, parentEntryIndex);
            AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), parentEntryIndex, entryRowIndex, false);
            // 重新计算可抵扣税额
            recalcDeductibletax(entryRowIndex, parentEntryIndex);

            AmountChangeUtil.updateTripEntryTitleAmountLabel(this.getView(), this.getModel());
            // In/out amounts are refreshed with ChangeField.All because approved amount, local
            // amount and deductible tax all moved.
            AmountChangeUtil.updateInOutAmount(this.getModel(),entryRowIndex, changeSet[0].getParentRowIndex(), ChangeField.All);
        }

        if (StringUtils.equalsIgnoreCase(propertyName, "taxamount")) {
            // Tax amount edits rebuild no-tax amount, approved tax and deductible tax first, then
            // only the tax part of the in/out amounts.
            whenTaxAmountChange(changeSet[0].getParentRowIndex(),changeSet[0].getRowIndex());
            AmountChangeUtil.updateInOutAmount(this.getModel(),changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex(), ChangeField.TAX_AMOUNT);
        }
        // Expense item changes on monthly-settlement rows are ignored here.
        if (StringUtils.equalsIgnoreCase(propertyName, "expenseitem") && !MONTHLY_TYPE.equals(getModel().getValue("settlementtype", changeValue.getRowIndex(), changeValue.getParentRowIndex()))) {
            DynamicObject tripItemDO = (DynamicObject) changeSet[0].getNewValue();
            int rowIndex = changeSet[0].getRowIndex();
            int tripRowIndex = changeSet[0].getParentRowIndex();
            // Clearing the item restores the previous one. If both old and new are null, nothing
            // in this block runs.
            if (tripItemDO == null && changeSet[0].getOldValue() != null) {
                model.setValue("expenseitem", changeSet[0].getOldValue(), rowIndex, tripRowIndex);
            }
            if (tripItemDO != null ) {
                String itemFrom = (String) this.getModel().getValue("itemfrom", rowIndex);
                // Manually entered rows take item defaults from the service helper. Invoice-cloud
                // rows instead recompute offset eligibility.
                if (StringUtils.equals(itemFrom, ItemFrom.Manual.getValue())) {
                    TripReimburseServiceHelper.whenTripItemChanged(model, tripItemDO, rowIndex);
                } else if (StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
                    // Offset is evaluated only when the company and cost company pair is a
                    // deductible taxpayer. Otherwise the row's offset flag is left untouched.
                    boolean deductibleOfTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany));
                    if (deductibleOfTaxPayer) {
                        boolean tripItemOffset = tripItemDO.getBoolean("isoffset");
                        Long tripItemEntryId = (Long) dataEntity.getDynamicObjectCollection("tripentry").get(changeSet[0].getParentRowIndex()).getDynamicObjectCollection("entryentity").get(rowIndex).getPkValue();
                        boolean invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(dataEntity, tripItemEntryId, getView());
                        log.info("rowIndex:" + rowIndex+", tripItemOffset:"+tripItemOffset+", invoiceOffset:"+invoiceOffset);
                        // Offset needs both the item's isoffset flag and the offset state of the
                        // invoices mapped to this row. For example, item true and invoices false
                        // gives false, so deductible tax is zeroed and invoices are updated
                        // accordingly.
                        boolean isOffset = tripItemOffset && invoiceOffset;
                        model.setValue("offset", isOffset, rowIndex);
                        if (!isOffset) {
                            model.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
                        }
                        OffsetUtils.setInvoiceOffset(isOffset, this.getModel().getDataEntity(true), rowIndex, tripRowIndex, this.getModel(), this.getView());
                        AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, changeSet[0].getParentRowIndex(), ChangeField.All);
                    }
                }

                String attribute = tripItemDO.getString("attribute");
                // Any item whose attribute is not "2" has its airport construction fee cleared.
                // This matters because recalcDeductibletax subtracts that fee only for attribute
                // "2".
                if (!StringUtils.equals(attribute, "2")) {
                    model.setValue("airportconstructionfee", BigDecimal.ZERO, rowIndex);
                }
            }
        }
        if (StringUtils.equalsIgnoreCase(propertyName, "offsetamount")) {
            // The bill-wide offset total is recomputed from all rows rather than adjusted by the
            // single change.
            BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, this.getView());
            model.setValue("totaloffsetamount", totalOffsetAmount);   // 冲销报销单侧 冲销金额 汇总更新
        }

        if (StringUtils.equalsIgnoreCase(propertyName, "deductibletax")) {
            int rowIndex = changeSet[0].getRowIndex();
            int tripRowIndex = changeSet[0].getParentRowIndex();
            BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, tripRowIndex);
            boolean offset = (boolean)model.getValue("offset", rowIndex, tripRowIndex);
            if (offset) {
                // With offset on, an entry equal to or above the tax amount is replaced by the tax
                // amount: tax 6 and entry 8 gives 6. With offset off the value is forced to zero
                // whatever was typed.
                if (taxAmount.compareTo((BigDecimal) propValue) <= 0) {
                    model.setValue("deductibletax", taxAmount, rowIndex, tripRowIndex);
                }
            } else {
                model.setValue("deductibletax", BigDecimal.ZERO, rowIndex, tripRowIndex);
            }
            // After the cap, the trip row's deductible total and the row's out amount are
            // refreshed.
            ReimburseUtils.sumTripDeduxibleAmount(this.getModel(), tripRowIndex); // 增加汇总更新
            OffsetUtils.updateOutAmount(changeSet[0], this.getModel(), this.getView());
        }

        if (StringUtils.equals("price" , propertyName)) {
            entryRowIndex = changeSet[0].getRowIndex();
            int parentEntryIndex = changeSet[0].getParentRowIndex();
            BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate", entryRowIndex, parentEntryIndex);
            // A cleared price counts as zero. curprice is then the price converted at the row rate
            // with the entry currency's precision.
            BigDecimal price = propValue != null ? (BigDecimal) propValue : BigDecimal.ZERO;
            String detailQuoteType = (String) model.getValue("detailquotetype", entryRowIndex, parentEntryIndex);
            DynamicObject entryCurrency = (DynamicObject)model.getValue("entrycurrency", entryRowIndex, parentEntryIndex);
            model.setValue("curprice", AmountUtils.getCurrencyAmount(price,exchangerate, AmountUtils.getCurrencyPrecision(entryCurrency.getPkValue()), detailQuoteType), entryRowIndex, parentEntryIndex);
        }

        // 确认增值税 字段变化， 更新发票价外费用的价外费用
        if (StringUtils.equals("approvetax", propertyName)) {
            AmountChangeUtil.updateInOutAmount(this.getModel(),changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex(), ChangeField.APPROVE_TAX);
        }
        if (StringUtils.equals("offset", propertyName)) {
            entryRowIndex = changeSet[0].getRowIndex();
            // Toggling offset is pushed to the row's invoices before in/out amounts are
            // recomputed.
            OffsetUtils.setInvoiceOffset((boolean)changeSet[0].getNewValue(), this.getModel().getDataEntity(true), entryRowIndex, changeSet[0].getParentRowIndex(), this.getModel(), this.getView());
            AmountChangeUtil.updateInOutAmount(this.getModel(),entryRowIndex, changeSet[0].getParentRowIndex(), ChangeField.All);
        }
        // 更新发票明细的出入项合计
        if (StringUtils.equals("iteminoutamount", propertyName)) {
            OffsetUtils.updateInvoiceOutAmount(changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex(), (BigDecimal) changeSet[0].getNewValue(), this.getView());
        }

        // The vehicle-order pass runs for every property change that reaches this point, whatever
        // field changed.
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        // 费用明细标记为车票
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Lookups are rebuilt only on the first change or when the company id differs. Otherwise
        // the cached maps are reused.
        if (selfCompanyId == null || !selfCompanyId.equals(companyId)) {
            selfCompanyId = companyId;
            selfTicketservicesplit = SystemParamterUtil.getcheckparamDefaute(companyId ,"ticketservicesplit");
            DynamicObject tripItem = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(AbstractOrderModel.OperationType.G.getKey(), companyId);
            if (tripItem != null) {
                selfFeeId = ErCommonUtils.getPk(tripItem);
            }
            // Order numbers are gathered from all trips' details through
            // getOrderNumFromReimburseDetail. Rows not from er_vehiclebill, or carrying the fee
            // item, add nothing.
            if (tripEntrys != null && !tripEntrys.isEmpty()) {
                Set<String> orderNumsSet = new HashSet<>(tripEntrys.size());
                for (int i = 0; i < tripEntrys.size(); i++) {
                    DynamicObjectCollection entryentity = tripEntrys.get(i).getDynamicObjectCollection("entryentity");
                    if (entryentity == null || entryentity.isEmpty()) {
                        continue;
                    }
                    for (DynamicObject reimburseDetail : entryentity) {
                        String orderNum = getOrderNumFromReimburseDetail(reimburseDetail, selfFeeId);
                        if (orderNum != null) {
                            orderNumsSet.add(orderNum);
                        }
                    }
                }
                // One query loads all referenced vehicle orders, and the result is grouped by
                // order number for judgeIsVehicleOrder.
                DynamicObjectCollection vehicleBills = QueryServiceHelper.query("er_vehiclebill",
                        "id,orderstatus,ordernum,servicefee,server,producttype,totalamount,operationtype", new QFilter[]{
                                new QFilter("ordernum","in",orderNumsSet)
                        });
                selfVehicleBillMap = vehicleBills.stream().collect(Collectors.groupingBy(v->v.getString("ordernum")));
                Set<String> servers = vehicleBills.stream().map(v -> v.getString("server")).collect(Collectors.toSet());
                // Invoice settings are loaded for the servers of those orders, enabled ones only,
                // then grouped by isp.
                QFilter[] filters = {
                        new QFilter("isp", "in", servers).and(new QFilter("enable", "=", "1"))
                };
                Map<Object, DynamicObject> invoiceSettingObjectMap = BusinessDataServiceHelper.loadFromCache("er_invoicesetting", filters);
                selfInvoiceSettingObjectMap = invoiceSettingObjectMap.values().stream().collect(Collectors.groupingBy(v-> v.getString("isp")));
            }

        }

        // Each trip row's details are checked separately in init mode. Any exception is logged and
        // swallowed, and endInit in finally closes init mode even when the check fails.
        if ( tripEntrys != null && !tripEntrys.isEmpty() ) {
            for (int i = 0; i < tripEntrys.size(); i++) {
                DynamicObjectCollection entryentity = tripEntrys.get(i).getDynamicObjectCollection("entryentity");
                if ( entryentity !=null && !entryentity.isEmpty() ) {
                    try {
                        /**
                         * 需要在此 对销售单号 和 订单一致、 、客票服务费费用项目 与 其他不一致 做 数量条费用明细确认。
                         */
                        model.beginInit();
                        judgeIsVehicleOrder(entryentity, propertyName, selfFeeId, selfTicketservicesplit, selfVehicleBillMap,selfInvoiceSettingObjectMap);

                    } catch (Exception e1) {
                        log.error("Line 357",e1);
                    }finally {
                        model.endInit();
                    }

                }

            }
        }
    }

    /**
     * Sets the detail's price to the no-tax amount built from approved original amount, deductible
     * tax and approved tax. The trip's price total is moved by the difference at the row rate. The
     * old price is read before the new one is written, because the difference needs it. Example:
     * old 90, new 94, rate 1 gives differ 4, so the total rises by 4; a new price of 86 lowers it
     * by 4.
     */
    private void updatePrice(IDataModel model, ChangeData[] changeSet) {
        int rowIndex = changeSet[0].getRowIndex();
        int parentRowIndex = changeSet[0].getParentRowIndex();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject tripEntry = dataEntity.getDynamicObjectCollection("tripentry").get(parentRowIndex);
        BigDecimal priceTotal = tripEntry.getBigDecimal("pricetotal");
        DynamicObject entryEntity = tripEntry.getDynamicObjectCollection("entryentity").get(rowIndex);
        BigDecimal orientryappamount = entryEntity.getBigDecimal("orientryappamount");
        BigDecimal deductibletax = entryEntity.getBigDecimal("deductibletax");
        BigDecimal oldPrice = entryEntity.getBigDecimal("price");
        BigDecimal exchangerate = entryEntity.getBigDecimal("exchangerate");
        BigDecimal approveTax = entryEntity.getBigDecimal("approveTax");
        BigDecimal newPrice = AmountChangeUtil.getNoTaxAmount(orientryappamount, deductibletax, approveTax);
        model.setValue("price",newPrice,rowIndex, parentRowIndex);
        BigDecimal differ = newPrice.subtract(oldPrice).abs().multiply(exchangerate);
        priceTotal = newPrice.compareTo(oldPrice)>0?priceTotal.add(differ):priceTotal.subtract(differ);
        model.setValue("pricetotal",priceTotal,parentRowIndex);
        this.getView().updateView("price",rowIndex,parentRowIndex);
    }

    /**
     * Refreshes currency-dependent display amounts after a currency or rate change. It returns
     * without effect on a null change or missing trip rows.
     */
    private void getPropEntryCurrencyExchangeRate(IFormView view, IDataModel model, ChangeData changeValue) {
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (changeValue == null || tripEntrys == null)
            return;
        // The trip index is always present in the map, so only the detail index decides between
        // the per-detail and whole-trip refresh.
        Map<String, Object> changeValueEntryIndexMap = getChangeValueEntryIndex(changeValue);
        if (changeValueEntryIndexMap.get("tripcurrentRowIndex") != null) {
            int tripcurrentRowIndex = (int)changeValueEntryIndexMap.get("tripcurrentRowIndex");
            boolean isCurrencyShowinTripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(getModel().getValue("company")));
            // When the company shows currency on trip rows and the bill is not the new trip
            // reimbursement layout, the trip row is refreshed as a whole. Otherwise details are
            // refreshed.
            if (isCurrencyShowinTripentry && !DailyBillServiceHelper.isNewTripReim(model)) {
                    DynamicObject curTripentry = tripEntrys.get(tripcurrentRowIndex);
                    AmountChangeUtil.refreshCurrencyShowInTripEntryAmount(view, model, curTripentry);
            } else {
                DynamicObject curTripEntry = tripEntrys.get(tripcurrentRowIndex);
                DynamicObjectCollection curEntrys = curTripEntry.getDynamicObjectCollection("entryentity");
                // A trip row without details has nothing to refresh on the detail path.
                if (curEntrys == null || curEntrys.isEmpty())
                    return;
                if (changeValueEntryIndexMap.get("curEntryIndex") != null) {
                    int curEntryIndex = (int)changeValueEntryIndexMap.get("curEntryIndex");
                    DynamicObject curEntry = curEntrys.get(curEntryIndex);
                    AmountChangeUtil.refreshCurrencyShowInExpenseEntryAmount(view, model, curTripEntry, curEntry);
                } else {
                    // A trip-level change has no detail index, so null is passed to refresh the
                    // trip row's details.
                    AmountChangeUtil.refreshCurrencyShowInExpenseEntryAmount(view, model, curTripEntry, null);
                }
            }
        }
        return;
    }

    /**
     * Maps a change to the indexes used above. A tripentry change gives its own row as trip index.
     * An entryentity change gives its parent as trip index (-1 becomes 0) plus the detail index.
     * Changes on any other entity fall back to trip index 0 with no detail index.
     */
    private Map<String, Object> getChangeValueEntryIndex(ChangeData changeValue) {
        Map<String, Object> changeValueEntryIndexMap = new HashMap();
        int tripcurrentRowIndex = 0;
        String entryName = changeValue.getDataEntity().getDataEntityType().getName();
        if (StringUtils.equalsIgnoreCase(entryName, "tripentry")) {
            tripcurrentRowIndex = changeValue.getRowIndex();
        } else if (StringUtils.equalsIgnoreCase(entryName, "entryentity")) {
            int curEntryIndex = changeValue.getRowIndex();
            tripcurrentRowIndex = changeValue.getParentRowIndex() == -1 ? 0 : changeValue.getParentRowIndex();
            changeValueEntryIndexMap.put("curEntryIndex", curEntryIndex);
        }
        changeValueEntryIndexMap.put("tripcurrentRowIndex", tripcurrentRowIndex);
        return changeValueEntryIndexMap;
    }

    /**
     * Rebuilds a detail's derived tax fields from its tax amount. No-tax amount is invoice
     * original amount minus tax: 106 minus 6 gives 100. Approved tax then takes the tax amount,
     * deductible tax takes it too when offset is on and zero otherwise, and trip and header totals
     * are recomputed last.
     */
    private void whenTaxAmountChange(int tripEntryRowIndex, int tripItemRowIndex){
        String tripItemEntityName = "entryentity";
        String parentEntityName = "tripentry";
        IDataModel model = this.getModel();
        BigDecimal taxAmount = (BigDecimal) ErCommonUtils.getValueInModel(model,"taxamount", tripItemEntityName, tripItemRowIndex, parentEntityName, tripEntryRowIndex);
        BigDecimal entryAmountOri = (BigDecimal) ErCommonUtils.getValueInModel(model, "orientryamount", tripItemEntityName,tripItemRowIndex, parentEntityName, tripEntryRowIndex);
        BigDecimal noTaxAmout = entryAmountOri.subtract(taxAmount);
        // No-tax amount is written in init mode, so its view cell is refreshed explicitly below.
        model.beginInit();
        model.setValue("notaxamount", noTaxAmout, tripItemRowIndex, tripEntryRowIndex);
        model.endInit();

        Control noTaxAmountCtl = this.getView().getControl("notaxamount");
        int curParentRowIndex = model.getEntryCurrentRowIndex(parentEntityName);
        // updateView gets only the detail index, so it is issued only when the focused trip row is
        // the row that changed and the control exists.
        if (noTaxAmountCtl != null && curParentRowIndex==tripEntryRowIndex) {
            this.getView().updateView("notaxamount", tripItemRowIndex);
        }

        model.setValue("approvetax", taxAmount,tripItemRowIndex, tripEntryRowIndex);
        Boolean isOffset = (Boolean) ErCommonUtils.getValueInModel(model, "offset", tripItemEntityName,tripItemRowIndex, parentEntityName, tripEntryRowIndex);
        if (isOffset) {
            model.setValue("deductibletax", taxAmount, tripItemRowIndex, tripEntryRowIndex);
        } else {
            model.setValue("deductibletax",  BigDecimal.ZERO,tripItemRowIndex, tripEntryRowIndex);
        }
        AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), tripEntryRowIndex);
    }

    /**
     * Recomputes deductible tax from the approved original amount, but only when the company
     * parameter isamounttodeductibletax is "1". Without a company nothing happens. Tax = base / (1
     * + rate) * rate, where the percentage rate is divided by 100 and the division is rounded to 4
     * places, half-even. Example: 106 at 6 gives 106 / 1.06 = 100.0000, times 0.06 = 6.000000.
     */
    private void recalcDeductibletax(int entryRowIndex, int tripEntryIndex) {

        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if ( company == null ){
            return;
        }
        Object isamounttodeductibletax = ErCommonUtils.getEMParameter(company.getLong("id"), "isamounttodeductibletax");
        if (isamounttodeductibletax != null && StringUtils.equals("1", isamounttodeductibletax.toString())) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            log.info("ErTripReimburseBillTripEntryFormPlugin>>修改核定金额, 联动计算可抵扣税额");
            IDataModel model = this.getModel();
            int tripEntrySize = dataEntity.getDynamicObjectCollection("tripentry").size();
            // Out-of-range trip indexes are ignored. An out-of-range detail index skips only the
            // tax calculation, while the invoice refresh and trip sum still run.
            if (tripEntryIndex < tripEntrySize) {
                model.beginInit();
                DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry").get(tripEntryIndex).getDynamicObjectCollection("entryentity");
                if (entryRowIndex < reimburseDetails.size()) {
                    DynamicObject reimburseDetail = reimburseDetails.get(entryRowIndex);
                    BigDecimal entryAppAmount = reimburseDetail.getBigDecimal("orientryappamount");
                    String settlementType = reimburseDetail.getString("settlementtype");
                    BigDecimal taxRate = reimburseDetail.getBigDecimal("taxRate").divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
                    BigDecimal taxAmountOri = BigDecimal.ZERO;
                    DynamicObject tripItemDO = reimburseDetail.getDynamicObject("expenseitem");
                    // For items with attribute "2" on non-monthly rows, the airport fee is removed
                    // first, floored at zero. Example: 156 with a fee of 50 gives a base of 106
                    // and a tax of 6.
                    if (tripItemDO !=null && StringUtils.equals(tripItemDO.getString("attribute"), "2") && !StringUtils.equals(settlementType, MONTHLY_TYPE)) {
                        BigDecimal airportConstructionAmout = reimburseDetail.getBigDecimal("airportconstructionfee");
                        taxAmountOri = entryAppAmount.subtract(airportConstructionAmout).max(BigDecimal.ZERO).divide(BigDecimal.ONE.add(taxRate), 4,RoundingMode.HALF_EVEN).multiply(taxRate);
                    } else {
                        taxAmountOri = entryAppAmount.divide(
                                BigDecimal.ONE.add(taxRate), 4,RoundingMode.HALF_EVEN).multiply(taxRate);
                    }
                    log.info("ErTripReimburseBillTripEntryFormPlugin>>可抵扣税额: " + taxAmountOri);
                    ///可抵扣税额=核定金额/（1+税率）*税率      税率在这边转为小数
                    if (reimburseDetails.get(entryRowIndex).getBoolean("offset")) {
                        model.setValue("deductibletax", taxAmountOri,entryRowIndex,tripEntryIndex);
                    } else {
                        model.setValue("deductibletax", BigDecimal.ZERO,entryRowIndex,tripEntryIndex);
                    }
                }
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(getView(), entryRowIndex, tripEntryIndex);
                ReimburseUtils.sumTripDeduxibleAmount(model, tripEntryIndex);
                model.endInit();
                // Values were set in init mode, so the three affected cells are refreshed
                // explicitly after endInit.
                ErCommonUtils.updateView(this.getView(), entryRowIndex, new String[]{"deductibletax"});
                ErCommonUtils.updateView(this.getView(), tripEntryIndex, new String[]{"tripdeductibletax"});
                ErCommonUtils.updateView(this.getView(), entryRowIndex, new String[]{"iteminoutamount"});
            }
        }

    }

    /**
     * After a detail is deleted, the focused trip row and the header are recomputed. After a trip
     * row is deleted, only header totals are. Both paths rerun loan clearing with the bill's
     * loanchecktype.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase(entityName, "entryentity")) {
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), this.getModel().getEntryCurrentRowIndex("tripentry"));
            String loanType = (String)this.getModel().getValue("loanchecktype");
            AmountChangeUtil.loanClearEntryChange(this.getView(), this.getModel(), loanType);
        } else if (StringUtils.equalsIgnoreCase(entityName, "tripentry")) {
            AmountChangeUtil.updateTitleAmountTotal(this.getModel());
            String loanType = (String)this.getModel().getValue("loanchecktype");
            AmountChangeUtil.loanClearEntryChange(this.getView(), this.getModel(), loanType);
        }
    }


    /**
     * Runs after the bill is bound to the form and sets up display flags and labels.
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        // The dirty flag is saved first and restored after iscurrencyshowintripentry is set, so
        // computing that display flag does not mark the bill as changed.
        boolean ischanged = model.getDataChanged();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        boolean iscurrencyshowintripentry = !DailyBillServiceHelper.isNewTripReim(this.getModel()) && companyId != null && SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);
        model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);
        model.setDataChanged(ischanged);
        AmountChangeUtil.updateTripEntryTitleAmountLabel(this.getView(), this.getModel());
        // For pushed bills, each trip row holding a monthly detail takes that detail's entry
        // currency. The currency is first cleared in init mode, so the normal set that follows is
        // always a change and runs the tripcurrency logic, even when the value matches.
        if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()){
            DynamicObjectCollection tripEntries = model.getEntryEntity("tripentry");
            for (int i = 0; i < tripEntries.size(); i++) {
                DynamicObject tripEntry = tripEntries.get(i);
                Optional<DynamicObject> findFirst = tripEntry.getDynamicObjectCollection("entryentity").stream().filter(v -> MONTHLY_TYPE.equals(v.getString("settlementtype"))).findFirst();
                if (findFirst.isPresent()){
                    model.beginInit();
                    model.setValue("tripcurrency", null, i);
                    model.endInit();
                    model.setValue("tripcurrency", ErCommonUtils.getPk(findFirst.get().get("entrycurrency")), i);
                }
            }

        }
        BigDecimal encashAmount =(BigDecimal) model.getValue("encashamount");
        // The payment label is shown only for a positive encash amount, and the dirty flag is then
        // cleared.
        if (encashAmount.compareTo(BigDecimal.ZERO)>0) {
            AmountChangeUtil.showPayAmountLable(model, (Label) getControl("totalencashamountlabel"), "encashamount");
            model.setDataChanged(false);
        }

    }


    /**
     * 从报销明细中获取 差旅客票订单编号
     */
    private String getOrderNumFromReimburseDetail(DynamicObject reimburseDetail,Long feeId) {
        // Returns the detail's order number only when the row comes from "er_vehiclebill" and its
        // expense item is not the cached fee item. Otherwise it returns null, which callers skip.
        String orderFormId = reimburseDetail.getString("orderformid");
        if (!StringUtils.equals("er_vehiclebill", orderFormId)) {
            return null;
        }
        Long pk = ErCommonUtils.getPk(reimburseDetail.get("expenseitem"));
        if(pk!=null && pk.equals(feeId)){
            return null;
        }
        return reimburseDetail.getString("ordernum");
    }


    /**
     * Rewrites tax and price fields on this trip's details whose vehicle order has status
     * "Canceled" (compared ignoring case) and whose item is not the fee item. Values go straight
     * onto the entities through set, not the model, so no change events follow. curprice is
     * refreshed only when the triggering field was tripcurrency.
     */
    private void judgeIsVehicleOrder(DynamicObjectCollection reimburseDetails, String propertyName, Long feeId
            , int ticketservicesplit
            , Map<String, List<DynamicObject>> vehicleBillMap
            , Map<String, List<DynamicObject>> invoiceSettingObjectMap) {
        List<Integer> entryItemRows = Stream.iterate(0, j -> j + 1).limit(reimburseDetails.size()).collect(Collectors.toList());

        Set<String> orderNumsSet = new HashSet<>(entryItemRows.size());
        // step1: 获取订单编号集合
        for (Integer i : entryItemRows) {
            DynamicObject reimburseDetail = reimburseDetails.get(i);
            String orderNum = getOrderNumFromReimburseDetail(reimburseDetail, feeId);
            if (orderNum != null) {
                orderNumsSet.add(orderNum);
            }
        }
        // step2: 根据订单编号集合，获取订单
        List<DynamicObject> vehicleBills = new ArrayList<>(orderNumsSet.size());
        for (String orderNum : orderNumsSet) {
            // Each distinct order number pulls its cached orders. Numbers missing from the cache
            // add nothing.
            vehicleBills.addAll(vehicleBillMap.getOrDefault(orderNum, Collections.emptyList()));
        }

        if (CollectionUtils.isNotEmpty(vehicleBills)) {
            // Only canceled orders are kept, and only their order numbers mark rows for rewriting
            // below.
            List<String> vehicleOrderNums = vehicleBills.stream()
                    .filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("orderstatus")) && "Canceled".equalsIgnoreCase(dynamicObject.getString("orderstatus")))
                    .map(dynamicObject -> {
                        return dynamicObject.getString("ordernum");
                    }).collect(Collectors.toList());
            // step3: 遍历报销明细， 判断报销明细是否为车票( 看 订单编号是否在订单编号集合中)
            for (DynamicObject entry : reimburseDetails) {
                String entryOrderNum = entry.getString("ordernum");
                if (!vehicleOrderNums.contains(entryOrderNum)) {
                    continue;
                }
                Long pk = ErCommonUtils.getPk(entry.get("expenseitem"));
                if(pk!=null && pk.equals(feeId)){
                    continue;
                }

                //可抵扣税额 = 服务费
                if(0 == ticketservicesplit ){
                    // With the split parameter 0, tax comes from the order's service fee.
                    // Otherwise all tax fields are zeroed and no-tax amount and price equal the
                    // invoice original amount.
                    calcServiceFee(vehicleBills, entryOrderNum, entry, invoiceSettingObjectMap);
                } else {
                    BigDecimal totalamount = entry.getBigDecimal("orientryamount");
                    entry.set("deductibletax", BigDecimal.ZERO);
                    entry.set("taxamount", BigDecimal.ZERO);
                    // taxamount was just set to zero, so approvetax also becomes zero.
                    entry.set("approvetax", entry.getBigDecimal("taxamount"));
                    //不含税金额 = 价税合计金额 - 可抵扣税额
                    entry.set("notaxamount", totalamount.subtract(BigDecimal.ZERO));   //不含税金额 价税合计金额 - 可抵扣税额
                    entry.set("price",totalamount.subtract(BigDecimal.ZERO));
                }

                // 更新行币别精度快照金额
                BigDecimal exchangerate = entry.getBigDecimal("exchangerate");
                DynamicObject entryCurrency = (DynamicObject)entry.get("entrycurrency");
                String detailQuoteType = entry.getString("detailquotetype");
                // Converted with the row rate and entry currency precision, then stored only on a
                // tripcurrency change.
                BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(entry.getBigDecimal("price"),exchangerate, AmountUtils.getCurrencyPrecision(entryCurrency.getPkValue()), detailQuoteType);
                if (StringUtils.equalsIgnoreCase(propertyName, "tripcurrency")) {
                    entry.set("curprice", currencyAmount);
                }
            }
        }
    }

    /**
     * Sets a detail's tax fields from the service fee tax of every order with its number; with
     * several matches, the last one wins. The first invoice setting for the order's server is
     * expanded, grouped by operation type, and the group for this order's type is used. For
     * product type "1", the ticket amount is total minus service fee (300 - 20 = 280); otherwise
     * it is zero.
     */
    private static void calcServiceFee(List<DynamicObject> vehicleBills, String entryOrderNum, DynamicObject entry, Map<String, List<DynamicObject>> invoiceSettingObjectMap) {
        List<DynamicObject> vehicleBill = vehicleBills.stream().filter(dynamicObject -> {
            return dynamicObject != null && dynamicObject.getString("ordernum").equals(entryOrderNum);
        }).collect(Collectors.toList());

        for (DynamicObject orderBill : vehicleBill) {

            List<Map<String, String>> invoiceSetting = new ArrayList<>();
            String server = orderBill.getString("server");
            List<DynamicObject> invoiceSettingLst = invoiceSettingObjectMap.get(server);
            if ( invoiceSettingLst!=null && !invoiceSettingLst.isEmpty()) {
                invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(invoiceSettingLst.get(0),server);
            }
            // With no setting for the server the list stays empty, so the operation group is null
            // when passed to calculateInvoiceSet.
            Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
            List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(orderBill.getString("operationtype"));
            BigDecimal totalTax = BigDecimal.ZERO;
            BigDecimal ticketAmount = BigDecimal.ZERO;
            String producttype = orderBill.getString("producttype");
            if(producttype.equals("1")){
                ticketAmount = orderBill.getBigDecimal("totalamount").subtract(orderBill.getBigDecimal("servicefee"));
            }
            Map<String, Object> invoiceSetMap = TripReimCreateOrderEntrysUtil.calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax, Serviceitem.SERVICE);
            BigDecimal taxamount = BigDecimal.ZERO;
            BigDecimal totalamount = entry.getBigDecimal("orientryamount");
            // Missing service tax counts as zero. No-tax amount and price are the invoice original
            // amount minus it, so 320 with a tax of 1.20 gives 318.80.
            BigDecimal serviceamounttax = (BigDecimal)invoiceSetMap.getOrDefault("serviceamounttax", BigDecimal.ZERO);
            taxamount = serviceamounttax;
            //可抵扣税额 = 服务费
            entry.set("taxamount", taxamount);   //可抵扣税额 服务费
            entry.set("approvetax", taxamount);
            entry.set("deductibletax", taxamount);   //可抵扣税额 服务费
            //不含税金额= 价税合计金额 - 可抵扣税额
            entry.set("notaxamount", totalamount.subtract(taxamount));   //不含税金额 价税合计金额 - 可抵扣税额
            entry.set("price", totalamount.subtract(taxamount));
        }
    }



}
