// Stand-in for the host platform's form view (kd.bos): the open page. It keeps what the plug-ins did
// (messages, forms shown, data returned, close, downloads, control changes) and reports each as a line a user
// would see. A form it shows inside itself with a page id is opened as a page of its own, whose parent it is;
// a control the form does not declare is asked of the plug-ins first (onGetControl). The page that
// opened the runner's page (a list, or the app's main page; or a page of the form the runner names) is a
// plain page whose lines start "parent".
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.ImportResource;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.report.ReportList;
import kd.bos.entity.operate.Delete;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list.", "kd.bos.report.", "kd.bos.ext.form.control."};

    private boolean openRefused;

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

    private final Map<Class<?>, Object> services = new HashMap<>();

    /** Opens a page shown inside another (the runner sets it): its plug-ins made, its lifecycle run. */
    public static Function<FormShowParameter, FormView> pageOpener;

    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    private ConfirmCallBackListener confirm;

    private String confirmValue;

    private String takenConfirmValue;

    private Object returnData;

    private boolean closed;

    private boolean loading;

    private FormView parentView;

    private String logPrefix = "";

    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        SessionManager.getCurrent().put(this);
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

    /** The page's data, unchanged; the page keeps one model for its whole life. */
    public void setDataEntity(DynamicObject dataEntity) {
        if (model == null) {
            model = new BillModel(this, dataEntity);
        } else {
            model.changeDataEntity(dataEntity);
            model.setDataChanged(false);
        }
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
        takenConfirmValue = confirmValue;
        for (FormView page : pages.values()) {
            if (waiting == null) {
                waiting = page.takeConfirm();
                takenConfirmValue = page.takenConfirmValue;
            }
        }
        return waiting;
    }

    /** The value the confirmation last taken was shown with. */
    public String getTakenConfirmValue() {
        return takenConfirmValue;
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

    /**
     * The control of the key, made once; its class is the one metadata.json names for the form (its
     * "controls"), else under "controls".
     */
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject form = showParameter.getFormId() == null ? null : MetadataServiceHelper.section("entities").getJSONObject(showParameter.getFormId());
            String type = form != null && form.getJSONObject("controls") != null && form.getJSONObject("controls").containsKey(k)
                    ? form.getJSONObject("controls").getString(k) : MetadataServiceHelper.section("controls").getString(k);
            if (type == null && model != null && (model.getDataEntityType().getProperty(k) instanceof BasedataProp
                    || model.getDataEntityType().getProperty(k) instanceof MulBasedataProp)) {
                type = "BasedataEdit";
            }
            if (type == null) {
                OnGetControlArgs args = new OnGetControlArgs(this, k);
                plugins.forEach(plugin -> plugin.onGetControl(args));
                if (args.getControl() != null) {
                    return args.getControl();
                }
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

            @Override
            public void remove(String key) {
                pageCache.remove(key);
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
        HostLog.add(logPrefix + "opens " + parameter.getFormId() + " (" + parameter.getOpenStyle().getShowType() + ", " + parameter.getStatus() + ")"
                + (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null ? " pk=" + ((BillShowParameter) parameter).getPkId() : "")
                + (parameter instanceof ListShowParameter ? " list " + ((ListShowParameter) parameter).getBillFormId()
                + " filters " + ((ListShowParameter) parameter).getListFilterParameter().getQFilters() : "")
                + (parameter.getCustomParams().isEmpty() ? "" : " params " + parameter.getCustomParams())
                + (parameter.getCloseCallBack() == null ? "" : " callback " + parameter.getCloseCallBack().getActionId()));
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer && parameter.getPageId() != null && pageOpener != null) {
            parameter.setParentPageId(getPageId());
            pages.put(parameter.getPageId(), pageOpener.apply(parameter));
        }
    }

    @Override
    public IFormView getView(String pageId) {
        return pages.get(pageId);
    }

    /** The pages shown inside this one. */
    public java.util.Collection<FormView> getPages() {
        return pages.values();
    }

    /**
     * A dynamic page changed its entity type: the host asks the plug-ins for it again and moves the page's
     * data onto it (the entries the type gives start empty).
     */
    public void reloadEntityType() {
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(MetadataServiceHelper.getDataEntityType(getFormId() == null ? "" : getFormId()));
        plugins.forEach(plugin -> plugin.getEntityType(args));
        MainEntityType type = args.getNewEntityType() != null ? args.getNewEntityType() : args.getOriginalEntityType();
        DynamicObject data = new DynamicObject(type);
        model.getDataEntity().values().forEach((key, value) -> {
            if (!(type.getProperty(key) instanceof EntryProp)) {
                data.set(key, value);
            }
        });
        model.changeDataEntity(data);
    }

    @Override
    public IFormView getParentView() {
        if (parentView == null && showParameter.getParentPageId() != null && SessionManager.getCurrent().getView(showParameter.getParentPageId()) instanceof FormView) {
            parentView = (FormView) SessionManager.getCurrent().getView(showParameter.getParentPageId());
        }
        if (parentView == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setPageId("home");
            parentView = new FormView(parameter);
            parentView.logPrefix = "parent ";
        }
        return parentView;
    }

    /** The page of a form that opens another (the runner's page): its new data, no plug-ins; what it shows prints with "parent". */
    public static FormView openerPage(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPageId(formId);
        FormView page = new FormView(parameter);
        page.setDataEntity(BusinessDataServiceHelper.newDynamicObject(formId));
        page.logPrefix = "parent ";
        return page;
    }

    /** Whether a plug-in refused to open the page (preOpenForm cancelled). */
    public boolean isOpenRefused() {
        return openRefused;
    }

    public void setOpenRefused(boolean openRefused) {
        this.openRefused = openRefused;
    }

    @Override
    public IFormView getMainView() {
        return getParentView();
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId() != null ? showParameter.getPageId() : showParameter.getFormId();
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public void activate() {
        HostLog.add(logPrefix + "activates " + getPageId());
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /** Sends the whole page to the browser again; nothing to send here. */
    @Override
    public void updateView() {
    }

    @Override
    public void refresh() {
        controls.values().stream().filter(BillList.class::isInstance).forEach(control -> ((BillList) control).refresh());
        controls.values().stream().filter(ReportList.class::isInstance).forEach(control -> ((ReportList) control).refresh());
    }

    @Override
    public void showMessage(String message) {
        message("message", message);
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return (T) new kd.bos.form.plugin.FormViewPluginProxy(plugins);
        }
        if (type == kd.bos.form.IFormUserConfig.class) {
            return (T) new FormUserConfig();
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String action, Object param) {
                    if ("download".equals(action)) {
                        download((String) param);
                    } else {
                        HostLog.add(logPrefix + "client action " + action + ": " + param);
                    }
                }

                @Override
                public void invokeControlMethod(String key, String methodName, Object... args) {
                    String text = JSON.toJSONString(args.length == 1 ? args[0] : args, SerializerFeature.WriteMapNullValue);
                    HostLog.add(logPrefix + key + "." + methodName + " " + text);
                }
            };
        }
        return (T) services.get(type);
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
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
        HostLog.add(logPrefix + kind + ": " + text);
    }

    @Override
    public void showMessage(String message, String details, MessageTypes type) {
        message("message", message + ": " + details);
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        HostLog.add(logPrefix + "title: " + title);
    }

    @Override
    public void showTipNotification(String message) {
        message("tip", message);
    }

    /** A tip that hides after a delay (ms), which the browser keeps. */
    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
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
        showConfirm(message, null, options, null, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String title, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                            Map<Integer, String> buttonNames, String customValue) {
        confirm = listener;
        confirmValue = customValue;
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
        HostLog.add("returns " + (!hasText(data) ? JSON.toJSONString(data) : data instanceof Map ? new LinkedHashMap<>((Map<?, ?>) data) : data));
    }

    /** Whether a value has a text of its own (its class's, those of a collection's items or a map's values); else it prints as JSON. */
    private static boolean hasText(Object value) {
        if (value instanceof java.util.Collection || value instanceof Map) {
            return (value instanceof Map ? ((Map<?, ?>) value).values() : (java.util.Collection<?>) value).stream().allMatch(FormView::hasText);
        }
        try {
            return value == null || value.getClass().getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return true;
        }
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
        HostLog.add(logPrefix + "closes");
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
        HostLog.add((enable ? "enables " : "disables ") + Arrays.toString(keys));
    }

    /** Enables fields of an entry row (from 0). */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        List<String> cells = new ArrayList<>();
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
            cells.add(key + "[" + row + "]");
        }
        HostLog.add((enable ? "enables " : "disables ") + cells);
    }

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

    /**
     * Runs an operation: the plug-ins may cancel it first. The host's own part: "refresh" reloads the
     * lists, "save" (or one declared "save") stores the form's data object (unless the form declares it "donothing";
     * tree basedata one level below its parent, its descendants following, a new row a leaf),
     * one declared "enable:FIELD=VALUE" or "disable:FIELD=VALUE" stores its rows with the field set to the value,
     * "close" closes the page (unless a plug-in keeps it open), an import of
     * resources (declared "importresource") stores the resources of the form, "delete" deletes the selected list rows,
     * "newentry" adds a row to the form's (first) entry (one declared "newentry:ENTRY", a row to that entry, which it
     * selects) and "deleteentry" removes its selected row; on a list, one declared "new" opens a new row of its entity;
     * any other operation succeeds on the selected rows, or on the form's row.
     */
    @Override
    public void invokeOperation(String operationKey) {
        invokeOperation(operationKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operationKey, kd.bos.dataentity.OperateOption option) {
        FormOperate operate = operate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (showParameter instanceof ListShowParameter) {
            before.setListSelectedData(((BillList) getControl(BillList.KEY)).getSelectedRows());
        }
        for (IFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            HostLog.add("operation " + operationKey + " cancelled");
            return new OperationResult(false, new ArrayList<>());
        }
        BillList list = showParameter instanceof ListShowParameter ? getControl(BillList.KEY) : null;
        List<Object> pks = new ArrayList<>();
        if (list != null) {
            pks.addAll(Arrays.asList(list.getSelectedRows().getPrimaryKeyValues()));
        } else if (model != null && model.getDataEntity().getPkValue() != null) {
            pks.add(model.getDataEntity().getPkValue());
        }
        if (operate instanceof Save) {
            treeLevels(model.getDataEntity());
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            pks = Collections.singletonList(model.getDataEntity().getPkValue());
        } else if (operate instanceof ImportResource) {
            pks = ((ImportResource) operate).importResources(model.getDataEntity());
        } else if (operate instanceof kd.bos.entity.operate.StatusConvert && operationType(operationKey) != null) {
            String[] status = operationType(operationKey).substring(operationType(operationKey).indexOf(':') + 1).split("=", 2);
            for (Object pk : pks) {
                DynamicObject row = list == null ? model.getDataEntity() : BusinessDataServiceHelper.loadSingle(pk, list.getEntityId());
                row.set(status[0], status[1]);
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        } else if ("close".equals(operationKey)) {
            kd.bos.form.events.BeforeClosedEvent closing = new kd.bos.form.events.BeforeClosedEvent(this);
            plugins.forEach(plugin -> plugin.beforeClosed(closing));
            if (!closing.isCancel()) {
                close();
            }
        } else if (operate instanceof Delete && list != null) {
            DeleteServiceHelper.delete(list.getEntityId(), new QFilter("id", "in", pks).toArray());
        } else if (operationType(operationKey) != null && operationType(operationKey).startsWith("newentry:")) {
            String entry = operationType(operationKey).substring("newentry:".length());
            ((EntryGrid) getControl(entry)).selectRows(new int[]{model.createNewEntryRow(entry)});
        } else if ("new".equals(operationType(operationKey)) && this instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) this).addNew();
        } else if (operate instanceof NewEntry && entryKey() != null) {
            model.createNewEntryRow(entryKey());
        } else if (operate instanceof DeleteEntry && entryKey() != null) {
            DynamicObjectCollection rows = model.getEntryEntity(entryKey());
            for (int row : ((EntryGrid) getControl(entryKey())).getSelectRows()) {
                rows.remove(row);
            }
            HostLog.add(entryKey() + " rows: " + rows.size());
        }
        if (operate instanceof Refresh || operate instanceof Delete) {
            controls.values().stream().filter(BillList.class::isInstance).forEach(control -> ((BillList) control).refresh());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, new OperationResult(true, pks));
        for (IFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return after.getOperationResult();
    }

    /** Tree basedata (a basedata whose parent is of its own entity), as the host saves it. */
    private static void treeLevels(DynamicObject data) {
        String entity = data.getDataEntityType().getName();
        Object parentProperty = data.getDataEntityType().getProperty("parent");
        if (!(parentProperty instanceof BasedataProp) || !entity.equals(((BasedataProp) parentProperty).getBaseEntityId())) {
            return;
        }
        if (data.getLong("id") == 0L) {
            data.set("isleaf", true);
        }
        DynamicObject parent = data.getDynamicObject("parent");
        if (parent != null) {
            int level = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), entity, "level").getInt("level") + 1;
            int change = level - data.getInt("level");
            data.set("level", level);
            if (change != 0 && data.getLong("id") != 0L) {
                shiftLevels(entity, data.getPkValue(), change);
            }
        }
    }

    /** The descendants of a moved tree basedata row follow it. */
    private static void shiftLevels(String entity, Object id, int change) {
        DynamicObject[] children = BusinessDataServiceHelper.load(entity, "level", new QFilter("parent", "=", id).toArray());
        for (DynamicObject child : children) {
            child.set("level", child.getInt("level") + change);
            shiftLevels(entity, child.getPkValue(), change);
        }
        if (children.length > 0) {
            SaveServiceHelper.save(children);
        }
    }

    /** The type metadata.json gives the operation on the form ("operationtypes"), or null. */
    private String operationType(String key) {
        JSONObject form = showParameter.getFormId() == null ? null : MetadataServiceHelper.section("entities").getJSONObject(showParameter.getFormId());
        return form == null || form.getJSONObject("operationtypes") == null ? null : form.getJSONObject("operationtypes").getString(key);
    }

    /** The operation of the key: of the type metadata.json gives it on the form ("operationtypes"), else by its key. */
    private FormOperate operate(String key) {
        String type = operationType(key);
        if ("donothing".equals(type)) {
            return new EntityOperate(key);
        }
        if ("importresource".equals(type)) {
            return new ImportResource(key);
        }
        if ("save".equals(type)) {
            return new Save(key);
        }
        if (type != null && (type.startsWith("enable:") || type.startsWith("disable:"))) {
            return new kd.bos.entity.operate.StatusConvert(key);
        }
        switch (key) {
            case "refresh":
                return new Refresh();
            case "save":
                return new Save();
            case "delete":
                return new Delete();
            case "copy":
                return new Copy();
            case "newentry":
                return new NewEntry();
            case "deleteentry":
                return new DeleteEntry();
            case "enable":
            case "disable":
                return new kd.bos.entity.operate.StatusConvert(key);
            default:
                return new FormOperate(key);
        }
    }

    /** The first entry metadata.json declares for the form's entity, or null. */
    private String entryKey() {
        String prefix = getEntityId() + ".";
        return MetadataServiceHelper.section("entities").keySet().stream().filter(name -> name.startsWith(prefix))
                .map(name -> name.substring(prefix.length())).filter(name -> !name.contains(".")).findFirst().orElse(null);
    }

    @Override
    public void addClientCallBack(String name, int delay) {
        clientCallBacks.add(name);
    }

    @Override
    public void download(String url) {
        downloads.add(url);
        HostLog.add(logPrefix + "downloads " + url);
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
