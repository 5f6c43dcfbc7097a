/*
 * Drives fee-standard behaviour on a desktop expense bill by calling the inherited base plugin's
 * common setup, refresh and calculation steps from each form lifecycle hook. On a new bill with
 * the fee standard on, it checks that every business dimension of the standard type, plus
 * reimburselevel, has a control on the form, and closes the form once the user confirms a
 * mismatch. After binding it shows or hides goodsnum and daysnum and retitles the form and some
 * entry columns from the standard type. Field edits are sent to one of three inherited steps:
 * refresh the row's standard, recompute its control amount, or re-check whether it is over the
 * standard.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

import org.apache.commons.lang3.StringUtils;

public class FeeStandardControlFormPlugin extends AbstractFeeStandardControlFormPlugin implements BeforeF7SelectListener {

    /**
     * Callback id that links the mismatch dialog raised in checkDimensionFields to the close in
     * confirmCallBack.
     */
    private static final String CLOSECONFIRM = "close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is only attached when the form has an expenseitem control, so
        // beforeF7Select can only fire for that picker.
        BasedataEdit expenseitemF7 = getControl("expenseitem");
        if (null != expenseitemF7) {
            expenseitemF7.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        commonAfterCreateNewData();
        // The dimension check runs only when the fee standard is on, and only after the common
        // new-data setup has run.
        if (getOpenFeeStand()) {
            checkDimensionFields();
        }
    }

    /**
     * Collects every required field name that has no control on this form and, if there are any,
     * shows one OK-only dialog listing them.
     */
    private void checkDimensionFields() {
        List<String> notExistField = Lists.newArrayListWithExpectedSize(4);
        List<String> curDimensions = getCurDimensions();
        curDimensions.add("reimburselevel");
        for (String field : curDimensions) {
            if (this.getControl(field) == null) {
                notExistField.add(field);
            }
        }
        // Example: with dimensions city and reimburselevel where only city has a control, the
        // message lists reimburselevel; several missing names are joined with 、.
        if (!notExistField.isEmpty()) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("当前单据的分录字段与标准类型的业务维度不匹配，请联系管理员设置【%1s】",
                    "FeeStandard_closetips", "fi-er-formplugin"), StringUtils.join(notExistField, "、")),
                    MessageBoxOptions.OK, new ConfirmCallBackListener(CLOSECONFIRM, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the mismatch dialog closes the view; other callback ids are left to the base class
        // call above.
        if (CLOSECONFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        commonAfterBindData();
        pageRules();
        captionSetting();
    }

    /**
     * 更改单据标题
     */
    private void captionSetting() {
        // Bills with no standard type, or with the otherexpenses type, keep their configured title
        // and column headers.
        if (this.getStandardType() == null || "otherexpenses".equals(this.getStandardType().get("number"))) {
            return;
        }
        String standTypeName = this.getStandardType().getString("name");
        String curCaption = this.getView().getFormShowParameter().getFormConfig().getCaption().toString();
        // A caption ending in 申请单 or 报销单 is replaced by the type name plus that same suffix, so a
        // type named Travel gives Travel报销单; any other caption keeps its text with the type name
        // added in brackets, as in Bill(Travel).
        if (curCaption.endsWith("申请单") || curCaption.endsWith("报销单")) {
            if (curCaption.endsWith("申请单"))
                this.getView().setFormTitle(new LocaleString(standTypeName.concat("申请单")));
            else if (curCaption.endsWith("报销单"))
                this.getView().setFormTitle(new LocaleString(standTypeName.concat("报销单")));
        } else {
            this.getView().setFormTitle(new LocaleString(String.format("%1s(%2s)", curCaption, standTypeName)));
        }
        EntryGrid entrytGrid = this.getControl("expenseentryentity");
        if (null != entrytGrid) {
            // happendate is relabelled as the expected date for every standard type; meetting
            // types also relabel treatnum and daysnum as attendee count and meeting days.
            entrytGrid.setColumnProperty("happendate", "header", ResManager.loadKDString("预计日期", "FeeStandard_fieldname_happendate", "fi-er-formplugin"));
            if ("meetting".equals(this.getStandardType().get("number"))) {
                entrytGrid.setColumnProperty("treatnum", "header", ResManager.loadKDString("参会人数", "FeeStandard_fieldname_treatnum", "fi-er-formplugin"));
                entrytGrid.setColumnProperty("daysnum", "header", ResManager.loadKDString("会议天数", "FeeStandard_fieldname_daysnum", "fi-er-formplugin"));
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Standards are refreshed over the whole copied bill, not one row.
        fireRefreshFeeStandard();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 公司变化后 重新判断是否开启标准并刷新标准
        if ("company".equals(propName)) {
            // The flag is reset before getOpenFeeStand is read, and the result is written to
            // openfeestand so the model holds the value for the new company.
            setOpenFeeStandNull();
            this.getModel().setValue("openfeestand", getOpenFeeStand());
            if (getOpenFeeStand()) {
                fireRefreshFeeStandard();
            }
        }
        // 支用方式变化的时候 把对应的字段显示或者隐藏
        if ("treatway".equals(propName)) {
            treatWayPageRule();
        }
        // The branches are exclusive and tried in order, so a field that is both a dimension and a
        // variable in the calc expression only triggers the standard refresh.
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

    private void pageRules() {
        // 根据支用方式 处理分录隐藏和显示
        treatWayPageRule();

    }

    private void treatWayPageRule() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("expenseentryentity");
        // Meeting-type bills always show daysnum; other bills show it only when some row has
        // treatway 2, and goodsnum only when some row has treatway 3.
        boolean existDays = "meetting".equals(this.getStandardType() == null?"":getStandardType().get("number"));
        boolean existGoods = false;
        for(DynamicObject entry : entryEntity) {
            Object treatway = entry.get("treatway");
            if (!existDays && "2".equals(treatway)) {
                existDays = true;
            }
            if (!existGoods && "3".equals(treatway)) {
                existGoods = true;
            }
            // Both flags are settled, so the remaining rows cannot change either column's
            // visibility.
            if (existGoods && existDays) {
                break;
            }
        }
        this.getView().setVisible(existGoods,"goodsnum");
        this.getView().setVisible(existDays,"daysnum");
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        commonCallBack(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        setDefaultReimburselevel(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        expenseItemFilterByStandType(e);
    }

}
