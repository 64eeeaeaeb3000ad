// Stand-in for the host platform: a view (an open form or list) with its model, controls, page cache and show parameter.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    IDataModel getModel();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void updateView(String key, int row, int parentRow);

    void updateControlMetadata(String key, Map<String, Object> props);

    void returnDataToParent(Object data);

    /** Hands a file to the person (a download). */
    void download(String fileName, byte[] content);

    void close();

    OperationResult invokeOperation(String opKey);

    OperationResult invokeOperation(String opKey, OperateOption option);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);
}
