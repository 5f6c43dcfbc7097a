/*
 * Backs a child form opened from a reimbursement bill. On creation it copies the parent bill's
 * applier. After binding it shows the reimburser field only when ismultireimburser is set. The OK
 * button sends the chosen reimburser and company ids back to the parent and then closes the form.
 */
package kd.fi.er.formplugin.daily.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用报销单设置报销人: 申请人取自报销单, 多报销人时可选报销人, 确定后把选择返回报销单
 */
public class DailyReimburseBillSetReimCtlDeptPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click handler below only receives btnok events once the button is registered here.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        // If the parent view is missing or its model has no applier field, applier stays empty.
        if (parentView != null && parentView.getModel().getProperty("applier") != null) {
            this.getModel().setValue("applier", ErCommonUtils.getPk(parentView.getModel().getValue("applier")));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 单报销人时不选报销人
        this.getView().setVisible((Boolean) this.getModel().getValue("ismultireimburser"), "reimburser");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks on any other control are ignored.
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            // Both values go back as primary keys taken from getPk, under the keys reimburser and
            // company.
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("reimburser", ErCommonUtils.getPk(this.getModel().getValue("reimburser")));
            returnData.put("company", ErCommonUtils.getPk(this.getModel().getValue("company")));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
