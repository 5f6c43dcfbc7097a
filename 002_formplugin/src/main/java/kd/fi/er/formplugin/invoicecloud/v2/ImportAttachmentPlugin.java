/*
 * Connects toolbar clicks to invoice-cloud pages for selecting, viewing and unlinking invoice
 * attachments, and keeps an invoice-cloud flag and the delete-attachment button in step with the
 * cost company. After data binding, and whenever the cost company field changes,
 * setInvoiceCloudEnable checks whether invoice cloud is enabled for that company's primary key. It
 * writes the result to the flag field when the entity has one. It shows the delete button only
 * when that check and a system parameter are both true. Viewing invoices first needs a tax
 * registration number taken from the same company.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IMobileView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

/** 导入普通附件插件类
 */
public class ImportAttachmentPlugin extends AbstractImportInvoicePlugin {

	protected static final String HEAD_IMPORT_INVOICE = "selectinvoice";
	protected static final String HEAD_VIEW_INVOICE = "viewinvoice";
	protected static final String ATTACHMENT_PANEL = "attachmentpanel";
	protected static final String HEAD_DELETE_ATTACH = "deleteattach";
	private static final Log logger = LogFactory.getLog(ImportAttachmentPlugin.class);

	public ImportAttachmentPlugin() {
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Listeners are added only for toolbars present on the form, so the plugin also works on
		// forms that lack one of them.
		if (this.getControl("tbmain") != null) {
			this.addItemClickListeners(new String[]{"tbmain"});
		}

		if (this.getControl("bar_reim") != null) {
			this.addItemClickListeners(new String[]{"bar_reim"});
		}

	}

	public void afterDeleteRow(AfterDeleteRowEventArgs e) {

	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 切换公司getModel().setDataChanged
		boolean isDataChange = this.getModel().getDataChanged();
		// The dirty flag is saved before this step and restored after it because
		// setInvoiceCloudEnable may call setValue, which would otherwise mark a freshly loaded
		// form as changed.
		DynamicObject costCompany = getCostCompanyDO();
		setInvoiceCloudEnable(costCompany);
		this.getModel().setDataChanged(isDataChange);
	}
    /**
     * 表单关闭事件
     * @param e
     */
    @Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		e.setSkipNoField(true);
	}

	// 点击按钮监听
	public void  itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Keys are compared ignoring case, and any other item key is ignored.
		if (StringUtils.equalsIgnoreCase(itemKey, HEAD_IMPORT_INVOICE)) {
			// 选择发票页面
			showSelectedInvoicePage("", "1", getExtView());
		} else if (StringUtils.equalsIgnoreCase(itemKey, HEAD_VIEW_INVOICE)) {

			// 查看发票列表
			showInvoiceList(Lists.newArrayListWithExpectedSize(0));

		} else if (StringUtils.equalsIgnoreCase(itemKey, HEAD_DELETE_ATTACH)) {

			// 删除云账户发票附件关联关系
			showDeleteAttachPage();
		}
	}
	// 公司变更
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change-set entry is read; clearing the company gives null, which leaves
		// the flag and button as they were.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if(StringUtils.equals(name, getCostCompanyKey()) && newValue!=null) {
			setInvoiceCloudEnable((DynamicObject) newValue);
		}
	}

	protected String getCostCompanyKey() {
		return "costcompany";
	}



	protected void setInvoiceCloudEnable(DynamicObject costCompany) {
		if(costCompany == null){
			return;
		}

		// The primary key is cast to Long, so the company's key must be a long value.
		boolean isEnable = KingdeeInvoiceCloudConfig.isEnabled((Long)costCompany.getPkValue());
		String proName = invoiceCloudEnableKey();
		// 仅在实体含有该属性时赋值
		if (this.getModel().getDataEntityType().getProperty(proName) != null){
			this.getModel().setValue(proName,isEnable);
		}
		// 删除附件按钮的显示还受系统参数控制
		boolean invoiceCloudXh = ErStdConfig.getBoolean("invoicecloud.invoicecloudxh");
		// For example, an enabled company with the parameter set to false still hides the button.
		this.getView().setVisible(isEnable&&invoiceCloudXh,HEAD_DELETE_ATTACH);

	}

	protected String invoiceCloudEnableKey() {
		return "isenableinvoice";
	}

	@Override
	protected String getCloseCallBackKey() {
		// The close callback key reuses the import button key.
		return HEAD_IMPORT_INVOICE;
	}

	@Override
	public void showInvoiceList(List<String> serialNos) {
		// 清除空值
		serialNos.removeIf(StringUtils::isBlank);
		String taxRegNum = getTaxRegNum();
		// getTaxRegNum returns an empty string when no cost company is set, so this tip also
		// covers a missing company.
		if(StringUtils.isBlank(taxRegNum)){
			getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置", "AbstractImportInvoiceForReimPCPlugin_2", "fi-er-formplugin"));
			return;
		}
		ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, this.getModel(), serialNos, ErCommonUtils.getPk(getCostCompanyDO()), "1");
	}


    @Override
    public boolean isPc() {
        // Either a client reported as "mobile" or a mobile view makes this false.
        return !"mobile".equals(RequestContext.get().getClient())
                && !(this.getView() instanceof IMobileView);
    }

    @Override
    public void processInvoiceVO(InvoiceContext context) {
	}

	@Override
	public String getTaxRegNum() {
		DynamicObject costCompanyDO = getCostCompanyDO();
		if(costCompanyDO == null){
			return "";
		}
		return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
	}

	@Override
	public String getCustomeEventName() {
		return "";
	}

	@Override
	protected boolean isUseExpenseDate() {
		return false;
	}

	@Override
	protected DynamicObject getCompany(DynamicObject dataEntity) {
		// Reads the "company" field of the given entity, not the "costcompany" key used for the
		// enable check.
		return dataEntity.getDynamicObject("company");
	}
}
