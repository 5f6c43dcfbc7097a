// Stand-in for the host platform: a form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    void updateControlMetadata(String key, Map<String, Object> props);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    String getEntityId();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void showMessage(String message, MessageTypes messageType, ConfirmCallBackListener callBack);

    void showErrorNotification(String message);

    /** The form that showed this one, or null. */
    IFormView getParentView();

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

    void updateView(String key);

    OperationResult invokeOperation(String operationKey);

    void addClientCallBack(String name);

    void updateView(String key, int row);

    void setVisible(Boolean visible, String... keys);

    void setFormTitle(LocaleString title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void close();

    void updateView(String key, int row, int parentRow);

    /** Sends the changes made to another form's model to its client. */
    void sendFormAction(IFormView view);

    String getPageId();

    void updateView();

    /** What the form hands the form that showed it when it closes. */
    void returnDataToParent(Object returnData);
}
