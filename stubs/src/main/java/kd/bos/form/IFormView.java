// Stand-in for the host platform: a form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    void updateControlMetadata(String key, Map<String, Object> props);

    void showTipNotification(String message);
}
