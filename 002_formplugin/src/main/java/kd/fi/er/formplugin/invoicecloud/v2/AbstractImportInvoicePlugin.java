/*
 * Imports invoices chosen in the invoice cloud into the current bill, and the subclass supplies
 * the tax registration number, callback key, device type, companies and invoice handling.
 * showSelectedInvoicePage opens the PC or mobile selection form with these values as custom
 * parameters and registers a close callback under getCloseCallBackKey. When that form returns
 * data, closedCallBack queries the selected invoices by serial number with the cost company's
 * cloud config, uploads the returned attachments into attachmentpanel and passes both lists to
 * processInvoiceVO. showDeleteAttachPage separately opens a page that carries the serial numbers
 * of invoice-cloud attachments already in the panel.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 从发票云导入发票及附件到单据: 打开选择发票页面, 关闭后查询所选发票, 附件存入附件面板, 发票交由子类处理
 */
public abstract class AbstractImportInvoicePlugin extends AbstractFormPlugin {

    /**
     * The same key names the close callback registered when the selection page opens and is
     * matched against the action id in closedCallBack, so returning a different value later would
     * make every selection be ignored.
     */
    protected abstract String getCloseCallBackKey();

    public abstract void showInvoiceList(List<String> serialNos);

    public abstract boolean isPc();

    /**
     * 处理导入的发票
     */
    public abstract void processInvoiceVO(InvoiceContext context);

    public abstract String getTaxRegNum();

    public abstract String getCustomeEventName();

    /**
     * 是否按费用日期选择发票
     */
    protected abstract boolean isUseExpenseDate();

    protected abstract DynamicObject getCompany(DynamicObject dataEntity);

    protected abstract String getCostCompanyKey();

    /**
     * closedCallBack uses this object's primary key to pick the invoice cloud config, so the field
     * named by getCostCompanyKey must hold a DynamicObject.
     */
    protected DynamicObject getCostCompanyDO() {
        return (DynamicObject) getModel().getValue(getCostCompanyKey());
    }

    protected IFormView getExtView() {
        return getView();
    }

    /**
     * 打开发票云选择发票页面
     *
     * @param serialNos 已选发票流水号
     * @param type 发票类型
     */
    protected void showSelectedInvoicePage(String serialNos, String type, IFormView view) {
        // Without a tax registration number the selection page is not opened, and the tip goes to
        // the passed view, which need not be getView.
        String taxRegNum = getTaxRegNum();
        if (StringUtils.isBlank(taxRegNum)) {
            view.showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置", "AbstractImportInvoiceForReimPCPlugin_2", "fi-er-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(isPc() ? "er_invoicecloud_select" : "er_invoicecloud_select_mob");
        parameter.setCustomParam("taxRegNum", taxRegNum);
        parameter.setCustomParam("serialNos", serialNos);
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("useExpenseDate", isUseExpenseDate());
        // The company parameter comes from getCompany on the current data entity, while the later
        // invoice query uses the cost company field, so the two can differ.
        parameter.setCustomParam("company", ErCommonUtils.getPk(getCompany(getModel().getDataEntity())));
        // The callback is bound to this plugin with getCloseCallBackKey as action id, which is
        // what lets closedCallBack recognise the result.
        parameter.setCloseCallBack(new CloseCallBack(this, getCloseCallBackKey()));
        view.showForm(parameter);
    }

    /**
     * 打开删除发票云附件关联页面, 带入附件面板中发票云附件的流水号
     */
    protected void showDeleteAttachPage() {
        AttachmentPanel panel = getControl("attachmentpanel");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_invoicecloud_deleteattach");
        parameter.setCustomParam("serialNos", String.join(",", AttachmentCountUtils.getInvoiceAttachmentSerialNoSet(panel)));
        getView().showForm(parameter);
    }

    /**
     * 选择发票页面返回 {serialNos: 发票流水号, attachments: 附件}
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // This skips callbacks from other forms and a selection page closed without return data.
        if (!StringUtils.equals(getCloseCallBackKey(), e.getActionId()) || e.getReturnData() == null) {
            return;
        }
        // The return data is written to JSON text and parsed back, so it can be read as a
        // JSONObject whatever its runtime type.
        JSONObject selected = JSON.parseObject(JSON.toJSONString(e.getReturnData()));
        // All selected serial numbers are joined with commas into one query string, and the config
        // is looked up by the cost company's primary key.
        List<InvoiceVO> invoices = QuickReimUtil.queryInvoice(String.join(",", selected.getJSONArray("serialNos").toJavaList(String.class)),
                KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO())), getView());
        List<InvoiceAttachmentVo> attachments = selected.getJSONArray("attachments").toJavaList(InvoiceAttachmentVo.class);
        List<Map<String, Object>> panelData = new ArrayList<>();
        for (InvoiceAttachmentVo attachment : attachments) {
            // Attachments for which no panel map is built are left out of the upload but still go
            // into the InvoiceContext below.
            Map<String, Object> data = AttachmentUtils.buildInvoiceAttachmentMap(attachment);
            if (data != null) {
                // The prefix marks panel entries as invoice-cloud attachments, and
                // AttachmentCountUtilsTest shows a panel uid such as rc-upload-ia-S1 being read
                // back as serial S1.
                data.put("uid", AttachmentCountUtils.getAttachmentUidPrefix() + data.get("uid"));
                panelData.add(data);
            }
        }
        // An upload is only made when there is something to add, and it is keyed to this form's
        // entity id and the current bill's primary key.
        if (!panelData.isEmpty()) {
            AttachmentServiceHelper.upload(getView().getEntityId(), getModel().getDataEntity().getPkValue(), "attachmentpanel", panelData);
        }
        // Invoice processing runs after the panel upload and also runs when no attachment was
        // uploaded.
        processInvoiceVO(new InvoiceContext(invoices, attachments));
    }
}
