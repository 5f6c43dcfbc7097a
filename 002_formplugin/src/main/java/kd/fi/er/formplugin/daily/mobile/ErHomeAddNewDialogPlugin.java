/*
 * Mobile dialog that opens expense forms from tiles and starts quick reimbursement by scanning
 * invoices. A static map links each tile key to the form to open; registerListener makes those
 * tiles and the scan button clickable, and click either shows the mapped form or opens an invoice
 * page for the cost company. The scan key is put in the page cache on click. The two result paths,
 * customEvent and closedCallBack, read it back and pass it with the returned invoices and
 * attachments to openQuickReimList. Invoices reach the cost company's invoice cloud config through
 * it.
 */
package kd.fi.er.formplugin.daily.mobile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang3.StringUtils;

public class ErHomeAddNewDialogPlugin extends AbstractMobFormPlugin {

    private static final Log log = LogFactory.getLog(AbstractMobFormPlugin.class);

    /**
     * Maps a tile's control key to its form id, an optional localized title, form type "6" and
     * callback flag false, which click passes into FormModel; it is static and is filled once in
     * the static block.
     */
    protected static final Map<String, MainPageModel> controlMap = new HashMap<>();

    /**
     * Page cache key that carries the clicked scan control key from click to the later invoice
     * result handlers.
     */
    private static final String MSCAN_TYPE = "mscantype";

    static {
        // 费用报销单
        controlMap.put("mblock_dailyreimbill_add", new MainPageModel("er_dailyreimbursebill_mob", null, "6", false));
        // 借款申请单
        controlMap.put("mblock_dailyloanbill_add", new MainPageModel("er_dailyloanbill_mob", null, "6", false));
        // 费用申请单
        controlMap.put("mblock_dailyapplybill_add", new MainPageModel("er_dailyapplybill_mob", null, "6", false));
        // 业务招待事前申请单
        controlMap.put("mblock_enapply_add", new MainPageModel("er_dailyapplybill_mob", null, "6", false));
        // 会议事前申请单
        controlMap.put("mblock_meetapply_add", new MainPageModel("er_dailyapplybill_mob", null, "6", false));
        // 公共费用单
        controlMap.put("mblock_publicreimburs_add", new MainPageModel("er_publicreimbursebill_mob", null, "6", false));
        // 业务招待报销单
        controlMap.put("mblock_enpubreim_add", new MainPageModel("er_publicreimbursebill_mob", null, "6", false));
        // 会议费用单
        controlMap.put("mblock_meetpubreim_add", new MainPageModel("er_publicreimbursebill_mob", null, "6", false));

        // 额度申请单
        controlMap.put("mblock_reimctlapply_add", new MainPageModel("er_reimctlapplybill_mob", ResManager.loadKDString("额度申请单", "ErHomeAddNewDialogPlugin_4", "fi-er-formplugin", new Object[0]), "6", false));
        // 预付单
        controlMap.put("mblock_prepaybill_add", new MainPageModel("er_prepaybill_mob", ResManager.loadKDString("预付单", "ErHomeAddNewDialogPlugin_5", "fi-er-formplugin", new Object[0]), "6", false));
        // 用车申请单
        controlMap.put("mblock_dailyvehicle_add", new MainPageModel("er_dailyvehiclebill_mob", ResManager.loadKDString("用车申请单", "ErHomeAddNewDialogPlugin_6", "fi-er-formplugin", new Object[0]), "6", false));

        // 立项单
        controlMap.put("mblock_applyproject_add", new MainPageModel("er_applyprojectbill_mob", ResManager.loadKDString("立项单", "ErHomeAddNewDialogPlugin_7", "fi-er-formplugin", new Object[0]), "6", false));

        // 用餐申请单
        controlMap.put("mblock_mealbill_add", new MainPageModel("er_mealapplication_bill_mob", ResManager.loadKDString("用餐申请单", "ErHomeAddNewDialogPlugin_9", "fi-er-formplugin", new Object[0]), "6", false));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The check-back hook is registered only when the current cost company has an invoice
        // cloud config.
        final Long costCompanyId = ErOrgUtils.getCostCompanyId(this, getView().getService(ErMainPageDailyService.class));
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (config != null) {
            ShowInvoiceCloudPageUtil.registCheckback(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        Set<String> controlIdSet = controlMap.keySet();
        // Every map key becomes a click target; the scan button is added separately because it has
        // no map entry.
        String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
        addClickListeners(controlIds);
        addClickListeners("mscanquickreim");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (controlMap.get(key) != null) {
            MainPageModel mainPageModel = controlMap.get(key);
            if (mainPageModel == null) {
                return;
            }
            // The tile's map entry supplies everything needed to build the parameters of the form
            // to show.
            FormModel formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(), mainPageModel.getFormType(), mainPageModel.getCallBack());
            FormShowParameter formShowParameter = formModel.getFormShowParameter();

            // The project tile is checked against the "cexp" app and every other tile against
            // "exp"; an app id already on the parameter is kept, otherwise each branch fills in
            // its own fixed default.
            if ("mblock_applyproject_add".equals(key)) {
                formShowParameter.setCustomParam("checkRightAppId", "cexp");
                if (formShowParameter.getAppId() == null) {
                    formShowParameter.setAppId("1GARA29DA8+R");
                }
            } else {
                formShowParameter.setCustomParam("checkRightAppId", "exp");
                if (formShowParameter.getAppId() == null) {
                    formShowParameter.setAppId("18X6P1ZSXS44");
                }
            }
            // 业务招待
            if ("mblock_enapply_add".equals(key) || "mblock_enpubreim_add".equals(key)) {
                // Several tiles share a form, e.g. mblock_enapply_add and
                // mblock_dailyapplybill_add both open er_dailyapplybill_mob, and only this
                // reimbursetype parameter tells them apart; plain tiles set none.
                formShowParameter.setCustomParam("reimbursetype", "entertainment");
                // 会议
            } else if ("mblock_meetapply_add".equals(key) || "mblock_meetpubreim_add".equals(key)) {
                formShowParameter.setCustomParam("reimbursetype", "meetting");
            }
            getView().showForm(formShowParameter);
        } else if ("mscanquickreim".equalsIgnoreCase(key)) { // 扫一扫识别
            final Long costCompanyId = ErOrgUtils.getCostCompanyId(this, getView().getService(ErMainPageDailyService.class));
            // Without a cost company the scan does nothing and no type is cached.
            if (costCompanyId != null) {
                // Cached before any invoice page opens because the result arrives later in another
                // event, which reads this key back.
                getPageCache().put(MSCAN_TYPE, key);
                boolean enableXhInvoice = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();// 是否启用星瀚云
                if (enableXhInvoice) {
                    // The action id passed here is the one closedCallBack matches to pick up the
                    // chosen invoices.
                    ShowInvoiceCloudPageUtil.showCosmicInvoiceListOnMob(this, "rim_inv_collect_mobile", "alreadyBackFromXHInvoiceCloud", ShowType.Floating, costCompanyId);
                } else {
                    ShowInvoiceCloudPageUtil.importInvoiceFromInvoicePackageInMob(this, costCompanyId, null);
                }
            }
        }
    }

    /**
     * Acts only on the "alreadyBackFromInvoiceCloud" event whose JSON payload has a "version" key;
     * other events are only logged.
     */
    public void customEvent(CustomEventArgs e) {
        try {
            final String eventName = e.getEventName();
            log.info("【发票夹】发票助手已关闭，触发: " + eventName);
            if ("alreadyBackFromInvoiceCloud".equalsIgnoreCase(eventName)) {
                final String msg = e.getEventArgs();
                log.info("【发票夹】发票助手已关闭，返回: " + msg);
                JSONObject importInvoiceJson = JSON.parseObject(msg);
                if (importInvoiceJson.containsKey("version")) {
                    final String serialNoStr = importInvoiceJson.getString("serialNo"); // 查询条件批次号
                    JSONObject option = importInvoiceJson.getJSONObject("option");
                    JSONArray certificateList = option.getJSONArray("certificateList");
                    // Data counts as missing only when both the serial number and the certificate
                    // list are empty; either one alone is enough to go on.
                    if (StringUtils.isEmpty(serialNoStr) && certificateList.isEmpty()) {
                        getView().showErrorNotification(ResManager.loadKDString("【发票夹】未接收到发票云传递的数据。", "ImportInvoiceInMainPageMobPlugin_2", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                    // 需要先确定costCompanyId
                    final Long costCompanyId = ErOrgUtils.getCostCompanyId(this, getView().getService(ErMainPageDailyService.class));
                    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
                    // Without a config the handler returns silently, with no notification.
                    if (config == null) {
                        return;
                    }

                    // Invoices are fetched by the batch serial number through the config, while
                    // attachments are read directly from the payload's certificate list.
                    List<InvoiceVO> invoiceVOS = QuickReimUtil.queryInvoice(serialNoStr, config, this.getView());
                    List<InvoiceAttachmentVo> attachmentVos = certificateList.toJavaList(InvoiceAttachmentVo.class);
                    if (CollectionUtils.isEmpty(invoiceVOS) && CollectionUtils.isEmpty(attachmentVos)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("【发票夹】未接收到发票云传递的数据。", "ImportInvoiceInMainPageMobPlugin_2", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                    // Null when no scan click in this page stored a type.
                    String mscanType = getPageCache().get(MSCAN_TYPE);
                    ShowInvoiceCloudPageUtil.openQuickReimList(invoiceVOS, attachmentVos, mscanType, this);
                }
            }
        } catch (Exception ex) {
            // Any exception, such as unparsable JSON or a payload without an "option" object, is
            // shown with its text and logged instead of being thrown.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("【发票夹】customEvent异常：%s", "ImportInvoiceInMainPageMobPlugin_3", "fi-er-formplugin", new Object[0]), ex));
            log.error(ex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        log.info("【一键报销】发票助手已关闭，触发: " + actionId);
        if (actionId != null && StringUtils.equals(actionId, "alreadyBackFromXHInvoiceCloud")) {
            log.info("【一键报销】发票助手已关闭，返回: " + returnData);
            // 获取returnData对象的JSON格式字符串
            String returnJsonStr = JSON.toJSONString(returnData);
            // A plain string result such as "cancel" serializes to "\"cancel\"", which is not
            // brace-wrapped but contains cancel, so the user left the flow and only a tip is
            // shown.
            if (!isJsonStr(returnJsonStr) && StringUtils.contains(returnJsonStr, "cancel")) { // 是 "cancel"，说明已经退出了
                log.info("已退出一键报销。");
                this.getView().showTipNotification(ResManager.loadKDString("已退出一键报销。", "ImportInvoiceInMainPageMobPlugin_5", "fi-er-formplugin", new Object[0]));
                return;
            }
            JSONObject returnJsonOb = JSON.parseObject(returnJsonStr);
            // 关闭时没有返回数据, 按未接收到数据处理
            if (returnJsonOb == null) {
                // A result that parses to null becomes an empty object, so both arrays come out
                // missing and the no-data error below is shown.
                returnJsonOb = new JSONObject();
            }

            JSONArray invoiceDataJson = returnJsonOb.getJSONArray("invoiceData");
            JSONArray attachDataJson = returnJsonOb.getJSONArray("attachData");
            // Missing arrays become empty lists so the single emptiness check below covers them.
            List<InvoiceVO> invoiceVOS = invoiceDataJson == null ? new ArrayList<>() : invoiceDataJson.toJavaList(InvoiceVO.class);
            List<AttachData> attachmentVos = attachDataJson == null ? new ArrayList<>() : attachDataJson.toJavaList(AttachData.class);
            if (CollectionUtils.isEmpty(invoiceVOS) && CollectionUtils.isEmpty(attachmentVos)) {
                this.getView().showErrorNotification(ResManager.loadKDString("【一键报销】未接收到发票云传递的数据。", "ImportInvoiceInMainPageMobPlugin_2", "fi-er-formplugin", new Object[0]));
                return;
            }
            String mscanType = getPageCache().get(MSCAN_TYPE);
            ShowInvoiceCloudPageUtil.openQuickReimList(invoiceVOS, attachmentVos, mscanType, this);
        }
    }

    /**
     * 是否是json字符串
     *
     * @param returnData 字符串
     * @return 以"{"开头且以"}"结尾时为true
     */
    private boolean isJsonStr(String returnData) {
        if (StringUtils.isEmpty(returnData)) {
            return false;
        }
        // Only the first and last characters are checked: "{\"a\":1}" passes, while "\"cancel\""
        // and "[1]" do not.
        if (returnData.startsWith("{") && returnData.endsWith("}")) {
            return true;
        }
        return false;
    }
}
