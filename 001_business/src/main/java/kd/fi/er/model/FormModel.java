/*
 * Builds show parameters for opening a bill form in a new main tab from a stored form id and an
 * optional caption.
 */
package kd.fi.er.model;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 打开表单的参数
 */
public class FormModel {

    private final String formId;
    private final String formName;

    public FormModel(String formId, String formName, String formType, boolean callBack) {
        this.formId = formId;
        this.formName = formName;
    }

    /**
     * 新建单据的打开参数, 名称为空时用表单的标题
     */
    public FormShowParameter getFormShowParameter() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        // Only null skips the caption; an empty string is still set as the caption.
        if (formName != null) {
            parameter.setCaption(formName);
        }
        // Each call returns a new BillShowParameter, so callers can adjust one without affecting
        // the next.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
