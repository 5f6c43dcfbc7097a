/*
 * Opens invoice cloud pages from expense forms: mobile forms for invoice capture and one-click
 * reimbursement, and invoice cloud URLs for the invoice package and the invoice list. Both URL
 * methods read the company's invoice cloud configuration to get a token and a tax number. The
 * invoice package URL takes its callback name from the page cache, so registCheckback has to run
 * on the same plugin before importInvoiceFromInvoicePackageInMob.
 */
package kd.fi.er.formplugin.invoicecloud.usecase;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.AbstractAction;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 打开发票云页面
 */
public class ShowInvoiceCloudPageUtil {

    /**
     * 发票夹返回时触发的自定义事件
     */
    private static final String CHECKBACK = "invoicecloud_checkback";

    /**
     * 注册发票夹返回事件: 发票夹关闭后以自定义事件 alreadyBackFromInvoiceCloud 返回所选发票
     */
    public static void registCheckback(AbstractFormPlugin plugin) {
        // Stores the event name under CHECKBACK; the invoice package URL reads it back as its
        // callback parameter.
        plugin.getPageCache().put(CHECKBACK, "alreadyBackFromInvoiceCloud");
    }

    /**
     * 移动端打开星瀚发票云采集页面, 关闭后回调 closeActionId
     */
    public static void showCosmicInvoiceListOnMob(AbstractFormPlugin plugin, String formId, String closeActionId, ShowType showType, Long costCompanyId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        // The cost company id reaches the opened form as the custom parameter company.
        parameter.setCustomParam("company", costCompanyId);
        // When the opened form closes, the plugin receives a close callback carrying
        // closeActionId.
        parameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 移动端打开发票夹
     */
    public static void importInvoiceFromInvoicePackageInMob(AbstractFormPlugin plugin, Long costCompanyId, String serialNos) {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        // Without a configuration there is no token or tax number for the URL, so a tip is shown
        // and nothing opens.
        if (config == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置", "AbstractImportInvoiceForReimPCPlugin_2", "fi-er-formplugin"));
            return;
        }
        // Example: with serialNos A1,A2 the URL ends in
        // &callback=alreadyBackFromInvoiceCloud&serialNos=A1,A2; a null serialNos leaves out that
        // last parameter.
        plugin.getView().openUrl(AllInvoiceUrl.invoicePackage(AbstractAction.getToken(config)) + "&taxNo=" + config.getTaxRegNum()
                + "&callback=" + plugin.getPageCache().get(CHECKBACK) + (serialNos == null ? "" : "&serialNos=" + serialNos));
    }

    /**
     * 打开一键报销列表, 带入发票、附件及扫码类型
     */
    public static void openQuickReimList(List<InvoiceVO> invoices, List<?> attachments, String mscanType, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_quickreimlist_mob");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Invoices and attachments are passed as JSON strings, which the opened form has to parse
        // back.
        parameter.setCustomParam("invoices", JSON.toJSONString(invoices));
        parameter.setCustomParam("attachments", JSON.toJSONString(attachments));
        parameter.setCustomParam("mscantype", mscanType);
        plugin.getView().showForm(parameter);
    }

    /**
     * 打开发票云发票列表: 传入的流水号及单据发票分录的流水号
     */
    public static void viewInvoiceLst_pc(AbstractFormPlugin plugin, IDataModel model, List<String> serialNos, Long costCompanyId, String type) {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        // The given list is copied, so adding the entry serial numbers below leaves the caller's
        // list unchanged.
        List<String> allSerialNos = new ArrayList<>(serialNos);
        // A form without an invoiceentry entity adds no serial numbers.
        if (model.getProperty("invoiceentry") != null) {
            for (DynamicObject row : model.getEntryEntity("invoiceentry")) {
                allSerialNos.add(row.getString("serialno"));
            }
        }
        // Example: given [S1] and entry rows S2 and S3, the URL ends in &serialNos=S1,S2,S3;
        // repeated numbers are not removed.
        plugin.getView().openUrl(AllInvoiceUrl.invoiceList(AbstractAction.getToken(config)) + "&taxNo=" + config.getTaxRegNum()
                + "&type=" + type + "&serialNos=" + String.join(",", allSerialNos));
    }
}
