/*
 * Form plugin for a travel supplier's business-information card. After load it masks the stored
 * appsecurity value and keeps the real one in the page cache, then puts it back before a save so
 * the mask text is not written; the sync action instead restores it from the database before its
 * own save. Toolbar clicks run supplier invokes (DiDi car regulations, login authorization,
 * company id), open related forms, or save the record and run the supplier's user sync for the
 * selected org rows. For the MeiTuan supplier, the private key in reservedfield3 is encrypted on
 * save unless it already decrypts, and a floating form can return a new key through a close
 * callback. Entry row handlers seed a new row's sync stamp and block deleting rows that have
 * already been synced.
 */
package kd.fi.er.formplugin.trip.base;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripAuthLoginInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripCarRegulationInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripGetCompanyIdInvoke;
import kd.fi.er.business.trip.supplier.meituan.utils.EncryptUtil;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 业务信息-卡片-插件
 */
public class ErBizInfoEdit extends AbstractBasePlugIn {
    private static Log logger = LogFactory.getLog(ErBizInfoEdit.class);
    /**
     * appsecurity字段在界面上显示的掩码
     */
    private String appsecurityMask = "••••••";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers these toolbar keys so that their clicks reach beforeItemClick and itemClick.
        this.addItemClickListeners("viewcarregulation", "refreshcarregulation", "advcontoolbarap", "bar_save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dobj = this.getModel().getDataEntity();
        // New records default daily to 1 only when nothing was preset.
        if (dobj.get("daily") == null) {
            dobj.set("daily", 1);
        }
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // tenantid and accountid are refreshed from the current request on every bind; clearing
        // the changed flag keeps this from counting as a user edit.
        model.setValue("tenantid", RequestContext.get().getTenantId());
        model.setValue("accountid", RequestContext.get().getAccountId());
        model.setDataChanged(false);
        // The combo is built after binding because it depends on the bound supplier number.
        this.setSyncReqbillSettleOrgComboList();
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("syncuserbydept".equals(evt.getItemKey())) {
            EntryGrid entryEntity = this.getControl("entryentity");
            int[] selectRows = entryEntity.getSelectRows();
            // Sync needs at least one selected org row; cancelling here stops the click from
            // reaching itemClick.
            if (selectRows.length == 0) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ErBizInfoEdit_6", "fi-er-formplugin", new Object[0]));
            }
        } else if ("bar_save".equals(evt.getItemKey())) {// 保存按钮
            String number = this.getModel().getDataEntity().getString("number");
            // 美团私钥加密处理
            if (Supplier.MEITUAN.name().equals(number)) {
                String privateKeyStr = this.getModel().getValue("reservedfield3").toString();
                // If decryption with the MeiTuan secret key succeeds, the value is taken as
                // already encrypted and left alone; only a failed decrypt leads to encryption, so
                // saving twice does not encrypt twice. reservedfield3 must hold a value here.
                try {// 试解密
                    EncryptUtil.aesDecrypt(privateKeyStr, MeiTuanTripUtil.getMeiTuanSecretKey());
                } catch (Exception exception) {
                    try {// 加密
                        String afterEncryptStr = EncryptUtil.aesEncrypt(privateKeyStr, MeiTuanTripUtil.getMeiTuanSecretKey());
                        this.getModel().setValue("reservedfield3", afterEncryptStr);
                    } catch (Exception e) {
                        logger.error("Line 108", e);
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_accountsetting":
                // Opens the first existing account-setting record if there is one; otherwise the
                // form opens without a pk.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_corpaccountsetting", "id", null);
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("er_corpaccountsetting");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                if (dynamicObjects.size() > 0) {
                    billShowParameter.setPkId(dynamicObjects.get(0).get("id"));
                }
                this.getView().showForm(billShowParameter);
                break;
            case "viewcarregulation":
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formId", "er_trip_carregulation");
                paramMap.put("showType", ShowType.MainNewTabPage);
                ShowPageUtils.showWebList(paramMap, this);
                break;
            case "refreshcarregulation":
                DiDiTripCarRegulationInvoke invoke = new DiDiTripCarRegulationInvoke();
                // Runs the DiDi car-regulation invoke in the request thread, then shows the
                // completion message.
                invoke.execute();
                this.getView().showSuccessNotification(ResManager.loadKDString("更新完成！", "ErBizInfoEdit_0", "fi-er-formplugin", new Object[0]));
                break;
            case "authorization":
                DiDiTripAuthLoginInvoke diDiTripAuthLoginInvoke = new DiDiTripAuthLoginInvoke();
                String url = diDiTripAuthLoginInvoke.login();
                // A blank URL, or one containing the text "null", counts as a failed login.
                if (!StringUtils.isBlank(url) && !url.contains("null")) {
                    this.getView().openUrl(url);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("企业授权单点登录失败, 请检查服务商配置.", "ErBizInfoEdit_7", "fi-er-formplugin", new Object[0]));
                }
                break;
            case "getcompanyid":
                DiDiTripGetCompanyIdInvoke diDiTripGetCompanyIdInvoke = new DiDiTripGetCompanyIdInvoke();
                Map<String, Object> params = new HashMap<>();
                // The invoke receives the form model through params so it can work on this
                // record's fields.
                params.put("model", this.getModel());
                diDiTripGetCompanyIdInvoke.setParams(params);
                diDiTripGetCompanyIdInvoke.execute();
                this.getView().showSuccessNotification(ResManager.loadKDString("获取完成！", "ErBizInfoEdit_8", "fi-er-formplugin", new Object[0]));
                break;
            case "syncuserbydept":
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                DynamicObject oldVal = QueryServiceHelper.queryOne(this.getView().getEntityId(), "appsecurity", new QFilter[]{(new QFilter("id", "=", dynamicObject.getPkValue()))});
                // Swaps the mask back to the value stored in the database so the save below keeps
                // the real secret; a record with no stored row keeps whatever is on screen.
                if (oldVal != null && this.appsecurityMask.equals(dynamicObject.getString("appsecurity"))) {
                    dynamicObject.set("appsecurity", oldVal.getString("appsecurity"));
                }

                // The record is saved before the sync starts, so the supplier service reads the
                // current settings.
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                String supplierNumber = this.getModel().getDataEntity().getString("number");
                String serviceName = null;
                // The supplier number, matched without regard to case, chooses the service; for
                // any other supplier no sync runs, although the save above has already happened.
                if (Supplier.CHAILVYIHAO.name().equalsIgnoreCase(supplierNumber)) {
                    serviceName = "TTripService";
                } else if (Supplier.ZHONGXING.name().equalsIgnoreCase(supplierNumber)) {
                    serviceName = "ETripService";
                } else if (Supplier.DIDI.name().equalsIgnoreCase(supplierNumber)) {
                    serviceName = "DiDiTripService";
                } else if (Supplier.MEITUAN.name().equalsIgnoreCase(supplierNumber)) {
                    serviceName = "MeiTuanTripService";
                }

                if (serviceName != null) {
                    EntryGrid entryEntity = this.getControl("entryentity");
                    int[] selectRows = entryEntity.getSelectRows();
                    DynamicObjectCollection entryCollection = this.getModel().getEntryEntity("entryentity");
                    List<Map<Long, Date>> orgMapList = new ArrayList<>(1);

                    // Each selected row becomes a one-entry map from org id to its last sync
                    // stamp, e.g. rows for orgs 100 and 200 give [{100:t1},{200:t2}].
                    for (int i : selectRows) {
                        Map<Long, Date> orgMap = new HashMap<>(2);
                        Object org = entryCollection.get(i).get("org");
                        // One row without an org stops the whole sync with a tip, after the save
                        // has already run.
                        if (org == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("同步组织为空。", "ErBizInfoEdit_9", "fi-er-formplugin", new Object[0]));
                            return;
                        }

                        orgMap.put(ErCommonUtils.getPk(org), entryCollection.get(i).getDate("lastsyncstamp"));
                        orgMapList.add(orgMap);
                    }

                    Map<String, List<Map<Long, Date>>> param = new HashMap<>(4);
                    param.put("orgList", orgMapList);
                    ITripService etripService = TripServiceFactory.getTripService(serviceName);
                    // The service gets a single argument: a map holding the list under "orgList".
                    etripService.getUserInvoke().execute(new Object[]{param});
                    IFormController formController = this.getView().getService(IFormController.class);
                    // Reloads the form so stamps changed by the sync are shown.
                    formController.loadData();
                    this.getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoEdit_5", "fi-er-formplugin", new Object[0]));
                }
                break;
            case "meituan_encodeprivatekey":
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("er_meituan_privatekey");
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                // This action id is the one closedCallBack checks before it reads the returned
                // key.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_meituan_privatekey"));
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }

    }

    private void setSyncReqbillSettleOrgComboList() {
        String supplierNumber = this.getModel().getDataEntity().getString("number");
        // Only for the ZHONGXING supplier, compared by its value with exact case, are the
        // settlement-org options replaced with three items valued "0", "1" and "2".
        if (Supplier.ZHONGXING.getValue().equals(supplierNumber)) {
            ComboEdit synReqbillSetlleCombo = this.getControl("syncreqbillsettleorg");
            List<ComboItem> synReqbillSetlleItems = new ArrayList<>(3);
            ComboItem comboItem0 = new ComboItem(new LocaleString(ResManager.loadKDString("费用承担公司", "ErBizInfoEdit_1", "fi-er-formplugin", new Object[0])), "0");
            ComboItem comboItem1 = new ComboItem(new LocaleString(ResManager.loadKDString("申请人公司", "ErBizInfoEdit_2", "fi-er-formplugin", new Object[0])), "1");
            ComboItem comboItem2 = new ComboItem(new LocaleString(ResManager.loadKDString("无", "ErBizInfoEdit_3", "fi-er-formplugin", new Object[0])), "2");
            synReqbillSetlleItems.add(comboItem0);
            synReqbillSetlleItems.add(comboItem1);
            synReqbillSetlleItems.add(comboItem2);
            synReqbillSetlleCombo.setComboItems(synReqbillSetlleItems);
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        Object appsecurity = this.getModel().getValue("appsecurity");
        // A null or empty value leaves both the field and the cache untouched; otherwise the real
        // value goes to the cache, and clearing the changed flag keeps the mask swap from counting
        // as an edit.
        if (appsecurity != null && !appsecurity.toString().isEmpty()) {
            this.getPageCache().put("appsecurity", appsecurity.toString());
            this.getModel().setValue("appsecurity", this.appsecurityMask);
            this.getModel().setDataChanged(false);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate source = (FormOperate) args.getSource();
            // Only the save operation swaps the value back, and only while the field still holds
            // the mask; a value the user typed is saved as entered.
            if (source.getOperateKey().equals("save") && this.appsecurityMask.equals(this.getModel().getValue("appsecurity"))) {
                this.getModel().setValue("appsecurity", this.getPageCache().get("appsecurity"));
            }
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "entryentity")){
            // The added row is taken to be the last one, and it gets the header's
            // lastsyncpeopletamp value as its lastsyncstamp.
            int currentIndex = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity").size();
            if (currentIndex > 0) {
                this.getModel().setValue("lastsyncstamp",this.getModel().getValue("lastsyncpeopletamp"),currentIndex-1);
            }
        }
    }
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String msg = ResManager.loadKDString("组织人员已进行过同步，不能删除。", "ErBizInfoEdit_4", "fi-er-formplugin", new Object[0]);
            int[] chooses = e.getRowIndexs();
            List<String> orgNames = new ArrayList<>(chooses.length);
            for (int c : chooses) {
                Object val = this.getModel().getValue("lastsyncstamp", c);
                // A row is blocked when it has a stamp whose text in the format above differs from
                // the header lastsyncpeopletamp value; rows with no stamp can be deleted. One
                // blocked row cancels the whole deletion.
                if (val != null && !Objects.equals(this.getModel().getValue("lastsyncpeopletamp"),sdf.format(val))) {
                    e.setCancel(true);
                    DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("org", c);
                    if (dynamicObject != null) {
                        orgNames.add(dynamicObject.getString("name"));
                    }
                }
            }
            if (e.isCancel()) {
                // The org names come first, in List's toString form, e.g. "[Org A]" followed by
                // the message.
                this.getView().showTipNotification(orgNames + msg);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            String actionId = closedCallBackEvent.getActionId();
            if (StringUtils.equals(actionId,"er_meituan_privatekey")){
                // The callback must return a map; its privateKey text goes into reservedfield3
                // unchanged, and bar_save later encrypts it if it does not decrypt.
                Map<String,Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData!=null&&returnData.containsKey("privateKey")){
                    this.getModel().setValue("reservedfield3",returnData.get("privateKey").toString());
                }
            }
        } catch (Exception e) {
            // Any failure while reading the returned data is only logged, and reservedfield3 keeps
            // its previous value.
            logger.error("Line 278", e);
        }
    }
}
