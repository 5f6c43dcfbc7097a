/*
 * Runs the first page of the mobile fee-standard bill. Before the form opens, it resolves the
 * standard type from the reimbursetype custom parameter and sets the caption on the show
 * parameter, since the view does not exist yet. On creation, binding and copy it calls the
 * inherited common setup and standard refresh.
 */
package kd.fi.er.formplugin.amount.control.mob;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.formplugin.amount.control.AbstractFeeStandardControlFormPlugin;

public class FeeStandardControlFormPluginFirstPageMob extends AbstractFeeStandardControlFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        captionSetting(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        commonAfterCreateNewData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        commonAfterBindData();
        pageRules();
    }

    /**
     * 更改单据标题
     */
    private void captionSetting(PreOpenFormEventArgs e) {
        FormShowParameter showParam = e.getFormShowParameter();
        // The custom parameter is cast to String, so the opener is expected to pass reimbursetype
        // as text.
        String reimbursetype = (String) showParam.getCustomParam("reimbursetype");
        DynamicObject queryStandardType = FeeStandardHelper.queryStandardType(reimbursetype);
        // With no type or the otherexpenses type, the caption is left alone; otherwise the 申请单/报销单
        // suffix rule applies to the form name, so a form name ending in 报销单 under type Travel
        // becomes Travel报销单.
        if (queryStandardType == null || "otherexpenses".equals(queryStandardType.getString("number"))) {
            return;
        }
        String standTypeName = queryStandardType.getString("name");
        String formName = showParam.getFormName();
        if (formName.endsWith("申请单") || formName.endsWith("报销单")) {
            if (formName.endsWith("申请单"))
                showParam.setCaption(standTypeName.concat("申请单"));
            else if (formName.endsWith("报销单"))
                showParam.setCaption(standTypeName.concat("报销单"));
        } else {
            showParam.setCaption(String.format("%1s(%2s)", formName, standTypeName));
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill refreshes the standards for all of its data.
        fireRefreshFeeStandard();
    }

    private void pageRules() {
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        commonCallBack(e);
    }

}
