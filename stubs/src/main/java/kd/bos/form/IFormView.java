/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

/** A form as opened: its model, controls, page cache and what it shows. See kd.bos.standin.FormView. */
public interface IFormView {
    <T> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    /** The view that opened this one (null for a form the user opened). */
    IFormView getParentView();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void setEnable(Boolean enable, int row, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Object btnNameMap, Object userObject);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView(String key);

    void updateView(String key, int row);

    /** Closes the form: beforeClosed to its plugins, then closedCallBack to the opener. */
    void close();
}
