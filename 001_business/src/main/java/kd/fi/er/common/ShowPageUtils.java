/*
 * Opens a bill list in the plugin's view from a parameter map.
 */
package kd.fi.er.common;

import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 页面打开工具类
 */
public class ShowPageUtils {

    /**
     * 打开列表
     *
     * @param paramMap formId: 列表的单据标识, showType: 打开方式(ShowType)
     */
    public static void showWebList(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // The generic list form bos_list hosts the list, and the bill form id picks which bills it
        // shows.
        listShowParameter.setFormId("bos_list");
        // The casts expect formId to be a String and showType a ShowType; a wrong type throws
        // ClassCastException, and a missing key passes null.
        listShowParameter.setBillFormId((String) paramMap.get("formId"));
        listShowParameter.getOpenStyle().setShowType((ShowType) paramMap.get("showType"));
        plugin.getView().showForm(listShowParameter);
    }
}
