// Stand-in for the host platform's form view (kd.bos): the open page. It keeps what the plug-ins did
// (messages, forms shown, data returned, close, downloads, control changes) and reports each as a line a user
// would see. A form it shows inside itself with a page id is opened as a page of its own.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostLog;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list."};

    private final FormShowParameter showParameter;

    private final List<IFormPlugin> plugins = new ArrayList<>();

    private FormModel model;

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final Map<String, String> pageCache = new HashMap<>();

    private final List<String> messages = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final List<String> clientCallBacks = new ArrayList<>();

    private final List<String> downloads = new ArrayList<>();

    private final Map<String, Boolean> enabled = new HashMap<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final Map<String, FormView> pages = new HashMap<>();

    /** Opens a page shown inside another (the runner sets it): its plug-ins made, its lifecycle run. */
    public static Function<FormShowParameter, FormView> pageOpener;

    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    private ConfirmCallBackListener confirm;

    private Object returnData;

    private boolean closed;

    private boolean loading;

    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** A new request: fresh plug-in instances take the place of the last ones, as the host makes them. */
    public void newRequest(List<IFormPlugin> fresh) {
        plugins.clear();
        controls.values().forEach(Control::resetListeners);
        fresh.forEach(this::addPlugin);
    }

    /** This request's instance of the plug-in class that asked for a callback in an earlier request. */
    public IFormPlugin pluginLike(IFormPlugin earlier) {
        return plugins.stream().filter(plugin -> plugin.getClass() == earlier.getClass()).findFirst().orElse(earlier);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        model = new FormModel(this, dataEntity);
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isLoading() {
        return loading;
    }

    public Boolean getEnabled(String key) {
        return enabled.get(key);
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** The confirmation waiting for an answer (here or on a page shown inside), which it then no longer is. */
    public ConfirmCallBackListener takeConfirm() {
        ConfirmCallBackListener waiting = confirm;
        confirm = null;
        for (FormView page : pages.values()) {
            waiting = waiting != null ? waiting : page.takeConfirm();
        }
        return waiting;
    }

    /** The client callbacks asked for since the last call. */
    public List<String> takeClientCallBacks() {
        List<String> names = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        return names;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The control of the key, made once; its class is the one metadata.json names under "controls". */
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            String type = MetadataServiceHelper.section("controls").getString(k);
            if (type == null && model != null && model.getDataEntityType().getProperty(k) instanceof BasedataProp) {
                type = "BasedataEdit";
            }
            Control control = new Control();
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    control = type == null ? control : (Control) Class.forName(pkg + type).newInstance();
                    break;
                } catch (ReflectiveOperationException e) {
                    // not in this package
                }
            }
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        HostLog.add("opens " + parameter.getFormId() + " (" + parameter.getOpenStyle().getShowType() + ", " + parameter.getStatus() + ")"
                + (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null ? " pk=" + ((BillShowParameter) parameter).getPkId() : "")
                + (parameter instanceof ListShowParameter ? " list " + ((ListShowParameter) parameter).getBillFormId()
                + " filters " + ((ListShowParameter) parameter).getListFilterParameter().getQFilters() : "")
                + (parameter.getCustomParams().isEmpty() ? "" : " params " + parameter.getCustomParams())
                + (parameter.getCloseCallBack() == null ? "" : " callback " + parameter.getCloseCallBack().getActionId()));
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer && parameter.getPageId() != null && pageOpener != null) {
            pages.put(parameter.getPageId(), pageOpener.apply(parameter));
        }
    }

    @Override
    public IFormView getView(String pageId) {
        return pages.get(pageId);
    }

    /** Nothing to send: what a page does is reported as it happens. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    private void message(String kind, String text) {
        messages.add(text);
        HostLog.add(kind + ": " + text);
    }

    @Override
    public void showTipNotification(String message) {
        message("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        message("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        message("confirm (" + options + ")", message);
    }

    @Override
    public void showLoading(LocaleString text) {
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        HostLog.add("returns " + data);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        List<String> errors = new ArrayList<>();
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo error : validateResult.getAllErrorInfo()) {
                errors.add(error.getTitle() + ": " + error.getMessage());
            }
        }
        message("operation result", String.join("; ", errors));
    }

    @Override
    public void close() {
        closed = true;
        HostLog.add("closes");
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
        HostLog.add((enable ? "enables " : "disables ") + Arrays.toString(keys));
    }

    /**
     * Runs an operation: the plug-ins may cancel it first. The host's own part: "refresh" reloads the
     * lists, "save" stores the form's data object, "delete" deletes the selected list rows; any
     * other operation succeeds on the selected rows, or on the form's row.
     */
    @Override
    public void setVisible(Boolean show, String... keys) {
        List<String> changed = new ArrayList<>();
        for (String key : keys) {
            if (!show.equals(visible.put(key, show))) {
                changed.add(key);
            }
        }
        if (!changed.isEmpty()) {
            HostLog.add((show ? "shows " : "hides ") + changed);
        }
    }

    @Override
    public void invokeOperation(String operationKey) {
        FormOperate operate = "refresh".equals(operationKey) ? new Refresh() : "save".equals(operationKey) ? new Save() : new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            HostLog.add("operation " + operationKey + " cancelled");
            return;
        }
        BillList list = showParameter instanceof ListShowParameter ? getControl(BillList.KEY) : null;
        List<Object> pks = new ArrayList<>();
        if (list != null) {
            pks.addAll(Arrays.asList(list.getSelectedRows().getPrimaryKeyValues()));
        } else if (model != null && model.getDataEntity().getPkValue() != null) {
            pks.add(model.getDataEntity().getPkValue());
        }
        if (operate instanceof Save) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            pks = Collections.singletonList(model.getDataEntity().getPkValue());
        } else if ("delete".equals(operationKey) && list != null) {
            DeleteServiceHelper.delete(list.getEntityId(), new QFilter("id", "in", pks).toArray());
        }
        if (operate instanceof Refresh || "delete".equals(operationKey)) {
            controls.values().stream().filter(BillList.class::isInstance).forEach(control -> ((BillList) control).refresh());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, new OperationResult(true, pks));
        for (IFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
    }

    @Override
    public void addClientCallBack(String name, int delay) {
        clientCallBacks.add(name);
    }

    @Override
    public void download(String url) {
        downloads.add(url);
        HostLog.add("downloads " + url);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
        HostLog.add(key + " metadata: " + metadata);
    }
}
