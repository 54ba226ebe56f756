// Stand-in for the host platform's form view contract (kd.bos): what a plug-in asks of the open page.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    /** A tip that hides after the delay (ms). */
    void showTipNotification(String message, int delay);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** A confirmation with a title, which the browser shows. */
    default void showConfirm(String message, String title, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, type, listener);
    }

    /** A confirmation with a title and button names, which the browser shows, and a value handed back with the answer. */
    void showConfirm(String message, String title, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                     Map<Integer, String> buttonNames, String customValue);

    /** A message with a title and details. */
    void showMessage(String message, String details, MessageTypes type);

    /** The status the page shows its data in. */
    void setStatus(OperationStatus status);

    void setFormTitle(LocaleString title);

    void showLoading(LocaleString text);

    void hideLoading();

    void returnDataToParent(Object data);

    void close();

    void setEnable(Boolean enable, String... keys);

    /** Enables or locks fields of an entry row (from 0). */
    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    /** The number of the entity of the page's data. */
    String getEntityId();

    /** The page shown inside this one with the page id, or null. */
    IFormView getView(String pageId);

    /** Sends what a page shown inside this one did to the browser. */
    void sendFormAction(IFormView view);

    /** Shows the result of an operation on several rows: the errors of each. */
    void showOperationResult(OperationResult result);

    void invokeOperation(String operationKey);

    /** Runs the operation with the options; its result. */
    kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey, kd.bos.dataentity.OperateOption option);

    void addClientCallBack(String name, int delay);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void download(String url);

    /** The page that opened this one (for a page of the app, the app's main page). */
    IFormView getParentView();

    /** The app's main page, which holds the pages opened in its tabs. */
    IFormView getMainView();

    String getPageId();

    String getFormId();

    /** Brings the page to the front. */
    void activate();

    /** Keeps the show parameters changed by a plug-in for the next requests. */
    void cacheFormShowParameter();

    /** Sends a control's state to the browser again. */
    void updateView(String key);

    /** Sends a field of an entry row (from 0) to the browser again. */
    void updateView(String key, int row);

    /** Sends the whole page to the browser again. */
    void updateView();

    /** Reloads the page's lists and reports. */
    void refresh();

    void showMessage(String message);

    /** A service of the page, such as the client proxy. */
    <T> T getService(Class<T> type);

    /** Registers a service of the page (the spreadsheet's action service), in place of one of the type. */
    <T> void addService(Class<T> type, T service);
}
