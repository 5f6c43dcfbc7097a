/*
 * Runs the second page of the mobile fee-standard bill, where expense rows are edited. On creation
 * it copies the fee-standard flag, reimbursement type, applier and company from the parent page's
 * model, then sets up the reimbursement level. After binding it relabels entry columns by updating
 * control metadata. Row edits go to the same three inherited steps as on the desktop form: refresh
 * the standard, recompute the control amount, or re-check the over-standard flag. The expense-item
 * picker is filtered by standard type unless the mobile tree-view setting is on.
 */
package kd.fi.er.formplugin.amount.control.mob;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.amount.control.AbstractFeeStandardControlFormPlugin;

public class FeeStandardControlFormPluginSecondPageMob extends AbstractFeeStandardControlFormPlugin
        implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit expenseitemF7 = getControl("expenseitem");
        if (null != expenseitemF7) {
            expenseitemF7.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        // Without a parent page none of the header values are copied, and only initreimburselevel
        // runs.
        if (parentView != null) {
            // 复制完成后再判断是否启用费用标准
            this.getModel().beginInit();
            this.getModel().setValue("openfeestand", parentView.getModel().getValue("openfeestand"));
            this.getModel().setValue("reimbursetype", parentView.getModel().getValue("reimbursetype"));
            this.getModel().setValue("applier", parentView.getModel().getValue("applier"));
            this.getModel().setValue("company", parentView.getModel().getValue("company"));
            this.getModel().endInit();
        }
        // Runs after the parent values are in the model, so any use it makes of applier or company
        // sees the copied values.
        initreimburselevel();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        captionSetting();
    }

    /**
     * 更改分录列标题
     */
    private void captionSetting() {
        EntryGrid entrytGrid = this.getControl("expenseentryentity");
        // Relabelling is skipped when the grid is missing or no standard type resolves; unlike the
        // desktop and first-page captions, otherexpenses is not excluded here.
        if (entrytGrid == null || this.getStandardType() == null) {
            return;
        }
        setColumnProperty("happendate",
                ResManager.loadKDString("预计日期", "FeeStandard_fieldname_happendate", "fi-er-formplugin"));
        // Only meetting types get attendee-count and meeting-days headers; every other type gets
        // just the expected-date header above.
        if ("meetting".equals(this.getStandardType().get("number"))) {
            setColumnProperty("treatnum",
                    ResManager.loadKDString("参会人数", "FeeStandard_fieldname_treatnum", "fi-er-formplugin"));
            setColumnProperty("daysnum",
                    ResManager.loadKDString("会议天数", "FeeStandard_fieldname_daysnum", "fi-er-formplugin"));
        }

    }

    /**
     * Changes a column header through a metadata update on the view, not on the grid control, and
     * supplies header text only under the zh_CN key.
     */
    private void setColumnProperty(String field, String header) {
        Map<String, Object> arg = new HashMap<>();
        arg.put("zh_CN", header);
        Map<String, Object> map = new HashMap<>();
        map.put("header", arg);
        this.getView().updateControlMetadata(field, map);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base handler runs first; unlike the desktop plugin, company and treatway edits get
        // no handling here before the three-way dispatch.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Branches are exclusive and tried in order, so a dimension field that also appears in the
        // calc expression only refreshes the standard.
        if (this.getOpenFeeStand()) {
            if ("reimburselevel".equals(propName) || "currency".equals(propName) || "expenseitem".equals(propName)
                    || "entrycurrency".equals(propName) || matchDimensions(propName, getCurDimensions())) {
                fireRefreshFeeStandard(rowIndex);
            } else if ("feestandardamt".equals(propName) || varInCalcExpr(rowIndex, propName)) {
                calcControlAmt(rowIndex);
            } else if ("controlamt".equals(propName) || "expeapproveamount".equals(propName)) {
                calcIsOverStd(rowIndex);
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        commonCallBack(e);
    }

    /**
     * 设置新增费用行的默认报销等级
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        setDefaultReimburselevel(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 移动端费用项目树形展示参数开启时，不按标准类型过滤
        if (ErStdConfig.getBoolean("mobile_expenseitem_treeview")) return;
        // Without the tree-view setting, the picker is limited to expense items allowed for the
        // standard type.
        expenseItemFilterByStandType(e);
    }

}
