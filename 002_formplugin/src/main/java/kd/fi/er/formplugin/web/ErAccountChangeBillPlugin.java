/*
 * Handles the form of an account change bill, which corrects the payee and bank account recorded
 * on expense bills. The draw operation opens a modal picker and passes it the source entries
 * already on the bill, and the picker's result is converted into this bill one source bill type at
 * a time. Change-entry rows get their new payee details from propertyChanged, the click handlers
 * and the account-lookup callback. beforeDeleteRow and afterDeleteRow share a page-cache entry so
 * that deleting original rows also deletes the matching change rows. Hyperlinks in either entry
 * open the linked bill read-only.
 */
package kd.fi.er.formplugin.web;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.common.AccountChangeUtil;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 账户变更单界面插件
 */
public class ErAccountChangeBillPlugin extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /**
     * Maps each source bill form id to the conversion rule id that getRuleId passes to the draw; a
     * source type missing from the map yields a null rule id.
     */
    public static final Map<String, String> RULEID_MAP;

    /**
     * Maps a payer type value to the change-entry basedata field that selects such a payee, e.g.
     * "bd_supplier" to "changesupplier"; selectPayer uses it to choose which F7 to open.
     */
    public static final Map<String, String> PAYERTYPE_MAP;

    /**
     * Every new-payee field of a change row; clearRowData empties all of them when the payer type
     * changes on a type that allows it.
     */
    public static final String[] CHANGE_PROP ={"changepayername","changesupplier",
            "changecustomer","changecasorg","changepayeer","changepayeraccount",
            "changepayeraccountname","changepayerbank"};

    static{
        // The merge function keeps the first value if a key were listed twice, so toMap does not
        // throw on duplicates.
        Map<String, String> tamp = Arrays.stream(new String[][] {
                {"er_tripreimbursebill","1579015114017753088"},
                {"er_dailyreimbursebill","1578985910614116352"},
                {"er_publicreimbursebill","1579005024963414016"},
                {"er_dailyloanbill","1574516860853275648"},
                {"er_prepaybill","1579046137849989120"},
                {"er_tripreqbill", "1583935055494167552"}
        }).collect(Collectors.toMap(item -> item[0], item -> item[1], (v1, v2) -> v1));
        // Wrapped as unmodifiable so the public static map cannot be altered by other plugins at
        // runtime.
        RULEID_MAP = Collections.unmodifiableMap(tamp);

        tamp = Arrays.stream(new String[][] {
                {"bd_supplier","changesupplier"},
                {"bd_customer","changecustomer"},
                {"bos_org","changecasorg"},
                {"er_payeer","changepayeer"}
        }).collect(Collectors.toMap(item -> item[0], item -> item[1], (v1, v2) -> v1));
        PAYERTYPE_MAP = Collections.unmodifiableMap(tamp);
    }

    /**
     * Wires the payee-name and account text fields to click, both entries to hyperLinkClick, and
     * adds F7 filters to the four payee fields when a change row has focus.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TextEdit payerName = this.getControl("changepayername");
        payerName.addClickListener(this);

        TextEdit changepayeraccount = this.getControl("changepayeraccount");
        changepayeraccount.addClickListener(this);

        EntryGrid changeEntry = this.getControl("changeentry");
        changeEntry.addHyperClickListener(this);

        EntryGrid originEntry = this.getControl("originalentry");
        originEntry.addHyperClickListener(this);

        // Batch fill is turned off so that choosing several records in one of these F7s does not
        // spread them across extra rows; each change row keeps one payee.
        Arrays.stream(new String[] {
                "changesupplier",
                "changecustomer",
                "changecasorg",
                "changepayeer",
        }).forEach(fieldName -> {
            BasedataEdit control = this.getControl(fieldName);
            control.setF7BatchFill(false);
        });

        // The same grid is fetched again here only to read its focus row state.
        EntryGrid entryGrid = this.getControl("changeentry");

        // The F7 filters below look up the original row at the row whose F7 opens. They are not
        // added at all when the change entry is empty or has no focus.
        int focusRow = entryGrid.getEntryState().getFocusRow();

        if( (getModel().getEntryRowCount("changeentry") == 0) || (focusRow == -1) ){
            return;
        }

        BasedataEdit changesupplierCardF7 = this.getControl("changesupplier");
        BasedataEdit changecustomerCardF7 = this.getControl("changecustomer");
        BasedataEdit changecasorgCardF7 = this.getControl("changecasorg");
        BasedataEdit changepayeerCardF7 = this.getControl("changepayeer");

        // Each filter limits the choice to the record already held on the matching original row. A
        // change therefore only accepts that same supplier, customer or organization. An original
        // row without one (its payer type was changed) leaves the choice open.
        changesupplierCardF7.addBeforeF7SelectListener(event -> {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject supplier = (DynamicObject) getModel().getValue("supplier",event.getRow());
            if (supplier != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","=",supplier.getPkValue()));
            }
        });

        changecustomerCardF7.addBeforeF7SelectListener(event -> {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject customer = (DynamicObject) getModel().getValue("customer",event.getRow());
            if (customer != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","=",customer.getPkValue()));
            }
        });

        changecasorgCardF7.addBeforeF7SelectListener(event -> {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject casorg = (DynamicObject) getModel().getValue("casorg",event.getRow());
            if (casorg != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","=",casorg.getPkValue()));
            }
        });

        // A payee record matches when its payer is the payer of the original row's payee, so any
        // payee entry of that same payer can be chosen, not just the original record.
        changepayeerCardF7.addBeforeF7SelectListener(event -> {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject payeer = (DynamicObject) getModel().getValue("payeer",event.getRow());
            if (payeer != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("payer.id","=",((DynamicObject)payeer.get("payer")).getPkValue()));
            }
        });
    }

    /**
     * Runs after data is bound so the user-info display reflects the loaded bill.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ShowUserInfoUtils.initUserInfo(getModel(), getView());
    }

    /**
     * Reads only the first change in the set, so it handles one row at a time. A null new value
     * returns at once, which means clearing a field never fills or reverts anything.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        Object newValue = changeData.getNewValue();
        if (newValue == null){
            return;
        }
        switch (fieldKey) {
            // Supplier, customer and organization payees all carry a localized name. The payer
            // type of the row and the record's key pick the default account, and fillRowData
            // writes it without raising this handler again.
            case "changesupplier":
            case "changecustomer":
            case "changecasorg": {
                String payerName = ((DynamicObject) newValue).getLocaleString("name").getLocaleValue();
                model.setValue("changepayername", payerName, rowIndex);
                //修改收款人后，根据收款人查询银行，并默认第一个
                Object payerType = model.getValue("changepayertype", rowIndex);
                AccountInfo accInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo((String) payerType, ErCommonUtils.getPk(newValue));
                fillRowData(accInfo, rowIndex);
                break;
            }
            // A payee record carries its own account, account name and bank, so they are copied
            // directly. These writes are not wrapped in beginInit, so each raises propertyChanged
            // again and falls through to the default case.
            case "changepayeer":
                DynamicObject payer = (DynamicObject) newValue;
                model.setValue("changepayername", payer.get("outpayer"), rowIndex);
                getModel().setValue("changepayeraccount", payer.get("payeraccount"), rowIndex);
                getModel().setValue("changepayeraccountname", payer.get("payeraccountname"), rowIndex);
                getModel().setValue("changepayerbank", payer.getLong("payerbank_Id"), rowIndex);
                break;
            // Only daily loan, public reimbursement and prepay bills may change the payer type.
            // For them the old payee details no longer fit, so the row is cleared. For any other
            // bill type the change is undone with a tip.
            case "changepayertype":
                String billType = (String) getModel().getValue("changebilltype", rowIndex);
                if (StringUtils.equalsAny(billType, "er_dailyloanbill", "er_publicreimbursebill", "er_prepaybill")) {
                    clearRowData(rowIndex);

                } else {
                    // The flag marks the second pass raised by the revert below: that pass drops
                    // the flag and returns so it does not show the tip and revert again.
                    if(this.getPageCache().get("isrevert") != null){
                        this.getPageCache().remove("isrevert");
                        return;
                    }
                    String tips = String.format(
                            ResManager.loadKDString("%1$s不支持变更收款人类型。",
                                    "ErAccountChangeBillPlugin_01",
                                    "fi-er-opplugin",
                                    new Object[0]),
                            getBillTypeName(billType)
                    );
                    this.getView().showTipNotification(tips);
                    // 恢复为原值
                    this.getPageCache().put("isrevert","true");
                    this.getModel().setValue(fieldKey, changeData.getOldValue(), rowIndex);
                    // An empty old value ends the second pass before it drops the flag.
                    this.getPageCache().remove("isrevert");
                }
                break;
            default:
                break;
        }
    }

    /**
     * The payee-name field opens the F7 for the row's payer type. The account field opens an
     * account list that returns through closedCallBack under the "changepayeraccountbank" action.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String keyName = control.getKey();
        switch (keyName) {
            case "changepayername":
                this.selectPayer();
                break;
            case "changepayeraccount": {
                // A null list parameter from the helper means no account list can be offered, so
                // nothing is shown.
                ListShowParameter lsp = AccountChangeUtil.selectAccountByChangePayer(this.getView(), this.getModel());
                if (lsp != null) {
                    CloseCallBack closeCallBack = new CloseCallBack(this, "changepayeraccountbank");
                    lsp.setCloseCallBack(closeCallBack);
                    this.getView().showForm(lsp);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Intercepts the draw operation and opens the draw picker as a modal form instead; its result
     * comes back in closedCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if(operateKey.equals("draw")){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("er_accchange_drawview");
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"er_accchange_drawview"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

            // Groups source entry ids of the rows already drawn by source bill type. Example: two
            // original rows from er_dailyreimbursebill with entry ids 11 and 12 become the custom
            // parameter "er_dailyreimbursebill" = [11, 12].
            Map<String,List<Long>> existRecordMap = getModel().getDataEntity(true)
                    .getDynamicObjectCollection("originalentry")
                    .stream().collect(Collectors.groupingBy(
                            row -> row.getString("sourcebilltype"),
                            Collectors.mapping(row -> Long.valueOf(row.getString("sourceentryid")), Collectors.toList() )
                    ));

            // 将已拉取的分录Id传给拉单界面,避免重复拉取
            for (Map.Entry<String, List<Long>> entry : existRecordMap.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    continue;
                }
                formShowParameter.setCustomParam(entry.getKey(), entry.getValue());
            }
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Handles the result of the draw picker and the account list opened from the change-entry
     * account field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if(StringUtils.equals(actionId,"er_accchange_drawview")){
            // The picker returns selected rows keyed by source bill type; a null or empty map
            // means nothing was chosen.
            Map<String, ListSelectedRowCollection> resultMap = (Map<String, ListSelectedRowCollection>)event.getReturnData();
            if (resultMap == null || resultMap.size() == 0){
                return;
            }
            Iterator<Map.Entry<String, ListSelectedRowCollection>> iterator = resultMap.entrySet().iterator();
            List<DynamicObject> dataEntitysDyn = Lists.newArrayListWithExpectedSize(4);
            while (iterator.hasNext()) {
                Map.Entry<String,ListSelectedRowCollection> next = iterator.next();
                String srcBillType = next.getKey();
                ListSelectedRowCollection row = next.getValue();
                // 构建拉单参数并调用拉单接口
                DrawArgs drawArgs = this.buildDrawArgs(srcBillType,"er_accountchangebill",
                        this.getView(),row,this.getRuleId(srcBillType));
                ConvertOperationResult result = ConvertServiceHelper.draw(drawArgs);
                if(result.isSuccess()){
                    IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                        public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                            BusinessDataReader.loadRefence(dataEntitys, type);
                        }
                    };
                    // Target objects are loaded with their referenced basedata filled in, and the
                    // first one is pushed into the current bill model. Then the conversion result
                    // is released.
                    List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider, (BillEntityType) this.getModel().getDataEntityType());
                    dataEntitysDyn.addAll(dataEntitys);
                    ((IBillModel) this.getModel()).push(dataEntitys.get(0));
                    result.release(refProvider,(BillEntityType) this.getModel().getDataEntityType());
                }
            }
            // The view is refreshed once, after all source types have been processed.
            this.getView().updateView();
        }else if("changepayeraccountbank".equals(actionId)){
            Object returnData = event.getReturnData();
            if(returnData != null){
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                EntryGrid entry = this.getControl("changeentry");
                // The account list was opened for the focused change row, so the bank info is
                // written to that row; -1 is used when the grid control is absent.
                int rowIndex;
                if(entry != null){
                    rowIndex = entry.getEntryState().getFocusRow();
                }else {
                    rowIndex = -1;
                }
                String payerType = AccountChangeUtil.getPayerType(this.getView(), this.getModel());
                Object entryKey;
                // For an organization payer the selected account is a list row, so its primary key
                // is used. For the other payer types the account is an entry row of the payee, so
                // the entry key is used.
                if (PayerTypeEnum.CASORG.getType().equals(payerType)){
                    entryKey = rowInfo.getPrimaryKeyValues()[0];
                } else {
                    entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                }
                AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getBankInfo(payerType, (Long) entryKey);
                AccountChangeUtil.fillBankInfo(this.getModel(), accountInfo, rowIndex);
                // After the standard bank fill, an extension point gets the same payer type,
                // account key, model and row so that it can fill extra fields.
                ErExpandServiceFacade.get().invokeExtService("ext.service.er.fillbankInfoPC", "fillbankInfoPC",
                        new Object[] { payerType, (Long) entryKey, this.getModel(), rowIndex },
                        new Class<?>[] { String.class, Long.class, IDataModel.class, Integer.class });
            }
        }
    }

    /**
     * Returns the conversion rule for a source bill type; being protected, a subclass can override
     * it to supply other rules.
     */
    protected String getRuleId(String billType){
        return RULEID_MAP.get(billType);
    }

    /**
     * Opens the payee F7 that matches the payer type of the focused change row. The "other" type
     * has no basedata to choose from, so nothing opens.
     */
    private void selectPayer() {
        EntryGrid entryGrid = this.getControl("changeentry");
        String payerType = (String) getModel().getValue("changepayertype", entryGrid.getEntryState().getFocusRow());
        if (StringUtils.equals(payerType, "other")) {
            // 其他不用填充收款人
            return;
        }
        // Clicking the basedata control programmatically opens its F7, which is then filtered by
        // the listeners added in registerListener.
        BasedataEdit basedataEdit = this.getControl(PAYERTYPE_MAP.get(payerType));
        basedataEdit.click();
    }

    /**
     * A null account info leaves the row's account fields unchanged.
     */
    private void fillRowData(AccountInfo accInfo, int rowIndex) {
        if(accInfo == null){
            return;
        }
        // Writes between beginInit and endInit do not raise propertyChanged, so filling the
        // account does not re-enter the handler. The row is redrawn afterwards so the values show.
        getModel().beginInit();
        getModel().setValue("changepayeraccount",accInfo.getAccount(),rowIndex);
        getModel().setValue("changepayeraccountname",accInfo.getAccountName(),rowIndex);
        getModel().setValue("changepayerbank",accInfo.getBeBank(),rowIndex);
        getModel().endInit();
        this.getView().updateView("changeentry", rowIndex);
    }

    /**
     * Empties all CHANGE_PROP fields of one row inside beginInit and endInit, so the clears raise
     * no propertyChanged, and then redraws the row.
     */
    private void clearRowData(int rowIndex) {
        IDataModel model = getModel();
        model.beginInit();
        for (String propName : CHANGE_PROP) {
            model.setValue(propName, null, rowIndex);
        }
        model.endInit();
        this.getView().updateView("changeentry", rowIndex);
    }


    /**
     * Before original rows are deleted, records which source entries they came from, because
     * afterDeleteRow can no longer read the removed rows. Deletes in the change entry are ignored.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if(!StringUtils.equals(entryName,"originalentry")){
            return;
        }

        // Keyed by source bill id with the set of source entry ids. Example: deleting rows with
        // (bill 7, entry 70) and (bill 7, entry 71) gives {"7": ["70", "71"]}.
        Map<String,Set<String>> delRowMap = new HashMap<>(e.getRowIndexs().length);
        DynamicObjectCollection delEntry = getModel().getDataEntity(true).getDynamicObjectCollection(entryName);

        for (int index : e.getRowIndexs()) {
            DynamicObject row = delEntry.get(index);
            String srcBillId = row.getString("sourcebillid");
            String srcEntryId = row.getString("sourceentryid");

            if(delRowMap.containsKey(srcBillId)){
                delRowMap.get(srcBillId).add(srcEntryId);
            }else{
                delRowMap.put(srcBillId,new HashSet<>(1));
                delRowMap.get(srcBillId).add(srcEntryId);
            }
        }
        // Stored as JSON in the page cache under "originalentry", the key afterDeleteRow reads
        // back.
        getView().getPageCache().put(entryName, JSON.toJSONString(delRowMap));
    }

    /**
     * Deletes every change row whose bill id and entry id pair was recorded in beforeDeleteRow, so
     * no change row outlives its original row.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if(!StringUtils.equals(entryName,"originalentry")){
            return;
        }
        Map<String,Object> tamp = (Map<String,Object>) JSON.parse(getPageCache().get(entryName));
        // JSON arrays parse back as lists, so each is turned into a set for the membership test
        // below.
        Map<String, Set<String>> delRow = tamp.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey(), entry -> new HashSet<>((List<String>) entry.getValue())));

        DynamicObjectCollection changeEntry = getModel().getDataEntity(true).getDynamicObjectCollection("changeentry");
        // Example: with {"7": ["70"]} saved, a change row with changebillid 7 and changeentryid 70
        // is selected, while one with entry 72 stays.
        int[] indexs = IntStream.range(0, changeEntry.size()).filter(idx -> {
            Set<String> entrySet = delRow.get(changeEntry.get(idx).getString("changebillid"));
            return (entrySet != null) && entrySet.contains(changeEntry.get(idx).getString("changeentryid"));
        }).toArray();
        // deleteEntryRows is called only when at least one row matched.
        if(indexs.length != 0){
            getModel().deleteEntryRows("changeentry", indexs);
        }

    }

    /**
     * A hyperlink on the source bill number reads the original-entry fields, and one on the change
     * bill number reads the change-entry fields. Any other field is ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        String billType, billID;
        if(StringUtils.equals(fieldName,"sourcebillno")){
            billType = (String) getModel().getValue("sourcebilltype", rowIndex);
            billID = (String) getModel().getValue("sourcebillid", rowIndex);
        }else if(StringUtils.equals(fieldName,"changebillno")) {
            billType = (String) getModel().getValue("changebilltype", rowIndex);
            billID = (String) getModel().getValue("changebillid", rowIndex);
        }else {
            return;
        }
        // Bill ids are held as strings in the entry, so they are parsed to long; a non-numeric
        // value makes Long.valueOf throw.
        this.openLinkedForm(Long.valueOf(billID), billType);
    }

    /**
     * Opens the bill in view mode in a new main tab, under the same parent form as the current
     * bill.
     */
    private void openLinkedForm(Object pkValue, String FormId) {
        IFormView view = this.getView();
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(FormId);
        this.getView().showForm(parameter);
    }

    /**
     * Gives the localized name of the three bill types that reject a payer-type change, for the
     * tip in propertyChanged. Any other type returns its form id unchanged.
     */
    private String getBillTypeName(String billType){
        switch (billType){
            case "er_tripreimbursebill":
                return ResManager.loadKDString("差旅报销单",
                        "ErAccountChangeBillPlugin_02",
                        "fi-er-opplugin",
                        new Object[0]);
            case "er_dailyreimbursebill":
                return ResManager.loadKDString("费用报销单",
                        "ErAccountChangeBillPlugin_03",
                        "fi-er-opplugin",
                        new Object[0]);
            case "er_tripreqbill":
                return ResManager.loadKDString("出差申请单",
                        "ErAccountChangeBillPlugin_04",
                        "fi-er-opplugin",
                        new Object[0]);
            default:
                return billType;
        }
    }

    /**
     * 按申请人、报销人设置收款人F7的过滤
     */
    private void setPayeeF7Filter(String billType, Long billID, ListShowParameter listShowParameter){
        // Loads the bill by id and limits the payee list to the applier and the reimbursers or
        // travelers found on it, and optionally to payees with a currency.
        DynamicObject bill;
        // Applier and company are read for every bill type; each branch adds the fields it needs.
        String queryField = "applier, company";
        // 报销人
        List<Long> reimburserList = new ArrayList<>(3);
        // Daily reimbursement: the distinct reimbursers of the expense detail rows with a
        // reimburser set are collected.
        if(ErEntityTypeUtils.isDailyReimburseBill(billType)) {
            bill = BusinessDataServiceHelper.loadSingle(billType, queryField + ",expenseentryentity.reimburser",
                    new QFilter[]{new QFilter("id", "=", billID)});
            // When the bill cannot be loaded, the filter 1!=1 matches no record, so the payee list
            // comes up empty.
            if (bill == null) {
                listShowParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                return;
            }
            // 费用明细
            Set<Long> reimburserSet = bill.getDynamicObjectCollection("expenseentryentity").stream()
                    .filter(detail -> detail.get("reimburser") != null)
                    .map(detail -> (Long) detail.getDynamicObject("reimburser").getPkValue())
                    .collect(Collectors.toSet());
            reimburserList.addAll(reimburserSet);
        }else if(ErEntityTypeUtils.isTripReimburseBill(billType)) {
            // 差旅
            bill = BusinessDataServiceHelper.loadSingle(billType, queryField + ",billkind, travelers, trip2travelers",
                    new QFilter[]{new QFilter("id", "=", billID)});
            if (bill == null) {
                listShowParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                return;
            }
            // A bill kind of "1" takes travelers from every detail row of every trip entry; other
            // kinds take them from each trip entry's travelers.
            String billKind = bill.getString("billkind");
            DynamicObjectCollection tripEntryColl = bill.getDynamicObjectCollection("tripentry");

            if("1".equals(billKind)){
                // 事由多人
                for (DynamicObject tripEntry : tripEntryColl) {
                    DynamicObjectCollection detailColl = tripEntry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject detail : detailColl) {
                        reimburserList.addAll(detail.getDynamicObjectCollection("trip2travelers").stream()
                                .filter( traveler -> traveler.get("fbasedataid") != null)
                                .map(traveler -> traveler.getLong("fbasedataid_id"))
                                .collect(Collectors.toSet()));
                    }
                }
            }else {
                // 事由单人
                for (DynamicObject tripEntry : tripEntryColl) {
                    reimburserList.addAll(tripEntry.getDynamicObjectCollection("travelers").stream()
                            .filter(traveler -> traveler.get("fbasedataid") != null)
                            .map(traveler -> traveler.getLong("fbasedataid_id"))
                            .collect(Collectors.toSet()));
                }
            }
        } else {
            // Other bill types only need the applier and company, so no extra fields are loaded.
            bill = BusinessDataServiceHelper.loadSingle(billType, queryField,
                    new QFilter[]{new QFilter("id", "=", billID)});
            if (bill == null) {
                listShowParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                return;
            }
        }
        // Restricts the list to payees tied to the applier or the collected people; for bill types
        // other than trip and daily reimbursement the list is empty.
        CoreBaseBillServiceHelper.setPayeeF7Filter(listShowParameter, bill.getDynamicObject("applier"), reimburserList);

        DynamicObject company = bill.getDynamicObject("company");
        if(company == null){
            return;
        }
        // When the company's parameter is "1", accounts with currency 0 are left out, so only
        // accounts that state a currency can be picked.
        String isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) company.getPkValue());
        if ("1".equals(isgetaccountcurrency)) {
            // 区分币别
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("currency", "!=", 0));
        }
    }

    /**
     * 构建拉单参数
     */
    private DrawArgs buildDrawArgs(String srcEntity, String tarEntity, IFormView tarView, ListSelectedRowCollection rows, String ruleId){
        // Builds the arguments of one draw from a source bill type into this bill's page, using
        // the given conversion rule and asking for a conversion report.
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(srcEntity);
        args.setTargetEntityNumber(tarEntity);
        args.getSelectedRows().addAll(rows);
        args.setTargetPageId(tarView.getPageId());
        args.setRuleId(ruleId);
        args.setBuildConvReport(true);
        return args;
    }
}
