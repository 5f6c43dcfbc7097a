/*
 * Hides the applicant info panel of a bill header when the model has no applier field; otherwise
 * the panel's visibility is left unchanged.
 */
package kd.fi.er.formplugin.daily.web.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 单据头申请人信息面板
 */
public class ShowUserInfoUtils {

    /**
     * 初始化申请人信息: 单据无申请人字段时不显示信息面板
     */
    public static void initUserInfo(IDataModel model, IFormView view) {
        if (model.getProperty("applier") == null) {
            view.setVisible(Boolean.FALSE, "userinfopanel");
        }
    }
}
