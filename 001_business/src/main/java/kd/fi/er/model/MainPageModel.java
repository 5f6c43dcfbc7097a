/*
 * Immutable holder for one main-page entry: the form id, name and type to open plus the boolean
 * callBack flag, set once in the constructor and read through getters.
 */
package kd.fi.er.model;

/**
 * 首页功能块: 打开的表单
 */
public class MainPageModel {

    private final String formId;
    private final String formName;
    private final String formType;
    private final boolean callBack;

    public MainPageModel(String formId, String formName, String formType, boolean callBack) {
        this.formId = formId;
        this.formName = formName;
        this.formType = formType;
        this.callBack = callBack;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public String getFormType() {
        return formType;
    }

    public boolean getCallBack() {
        return callBack;
    }
}
