// The example host runner: does the host's part, and no more. It creates the plug-ins of a form from
// their class names, loads stored rows from a JSON file, runs the open lifecycle, then plays events and
// prints, after each step, what a user would see. Each step is a request: as the host does, it makes
// fresh plug-in instances (initialize, registerListener) on the same page, model and page cache.
//
//   HostRunner --plugin CLASS[,CLASS...] [--form ID] [--data FILE] [--status ADDNEW|EDIT|VIEW] [--pk ID]
//              [--app ID] [--parent FORM] [--param KEY=VALUE]... [EVENT]...     (--param KEY=@FILE: the text of the file;
//              --param KEY=int:N: an Integer, as a page passes a count; --parent: the page is opened by a page of the form, with its new data, which the plug-ins may fill)
//   HostRunner --task CLASS [--data FILE] [--param KEY=VALUE]...   (a schedule task, run as the scheduler does)
//   HostRunner --report CLASS [--data FILE] [--param KEY=VALUE]... (a report data plug-in: its query's rows)
//   (--param KEY=@@FILE: the object serialized in the file, as the Base64 text of its Java serialization)
//
// A plug-in that extends the host's list plug-in opens a list of the bill entity --form. Events:
//   set:FIELD=VALUE     field change (FIELD[N]: of entry row N)   click:KEY   control click
//   item:KEY            toolbar item click    op:KEY             operation
//   tree:NODEID         tree node click (tree:TREE=NODEID: of the tree TREE)   search:TEXT  search box entry (search:BOX=TEXT: of the box BOX)
//   dblclick:NODEID     tree node double-click (dblclick:TREE=NODEID: of the tree TREE)
//   tab:TAB=PAGE        shows a page of a tab container
//   f7:FIELD            opens a basedata field's selection list
//   select:PK[,PK...]   list row selection (on a report: ROW[,ROW...], its rows from 1; select:LIST=PK,...: of the list LIST)
//   link:FIELD          hyperlink on the focused list row, or report row (link:LIST=FIELD: of the list LIST; link:GRID=FIELD[N]: on row N of an entry grid)
//   filter:FIELD OP VALUE  the user's filter on the list (filter: takes it away)
//   page:N              turns the list to page N
//   closed:ACTION[=JSON]  a form opened with that callback closes, returning the JSON (=@@FILE: the object serialized in the file; =int:N an Integer;
//                       =obj:JSON: a data object of the form's entity with the values, =obj:FIELD=VALUE the value of its field; a list form
//                       returns the rows of the array of ids; a task's progress page, the task)
//   confirm:yes|no      answer to the waiting confirmation
//   row:GRID=N          click on row N (from 0) of an entry grid (of a page shown inside, when only it has the entry)
//   cell:GRID=FIELD[N]  click on a cell of row N of an entry grid
//   expand:GRID=N       expand row N (from 0) of a tree entry grid (its children are asked for)
//   upload:KEY=FILE     upload of a file into an attachment panel (no file: the upload removed), or onto an image
//   spread:ACTION=JSON  the page's spreadsheet posts an action: its cells (a JSON array of {r, c, v}, or the
//                       selection {r, c, rc, cc}) or the parameters of a method (a JSON object)
// A form that metadata.json declares of kind "form" opens as a plain form even with list plug-ins, and so
// does a form opened with --status or --pk (an editor built on the list base). An event on a control the page
// disabled or hid plays nothing (the runner says so); set: reaches a page shown inside that alone has the field.
// Schedule tasks dispatched during a step run in-process once the step ends.
// A value is read as JSON when it is JSON (numbers, true, {...}), else as text. The plug-ins may give the
// form another entity type when it opens (getEntityType).
package kd.bos.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class HostRunner {

    static {
        // The host's configured setting, unless given (-Dorm.opt.in.maxsize=N): the most values of one IN filter.
        System.setProperty("orm.opt.in.maxsize", System.getProperty("orm.opt.in.maxsize", "1000"));
    }

    private final FormView view;

    private final List<String> pluginClasses;

    private HostRunner(FormView view, List<String> pluginClasses) {
        this.view = view;
        this.pluginClasses = pluginClasses;
    }

    public FormView getView() {
        return view;
    }

    public static void main(String[] args) throws IOException {
        List<String> events = new ArrayList<>();
        HostRunner runner = start(args, events);
        for (String event : runner == null ? new ArrayList<String>() : events) {
            runner.play(event);
        }
    }

    /** Opens the form the options name (events in args are ignored), or runs the task (null: no page); the lines seen are printed. */
    public static HostRunner start(String... args) throws IOException {
        return start(args, new ArrayList<>());
    }

    private static HostRunner start(String[] args, List<String> events) throws IOException {
        List<String> pluginClasses = new ArrayList<>();
        String taskClass = null;
        String reportClass = null;
        String formId = null;
        String status = null;
        Object pk = null;
        String appId = null;
        String parentForm = null;
        List<String> params = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--plugin":
                    for (String name : args[++i].split(",")) {
                        pluginClasses.add(name.trim());
                    }
                    break;
                case "--form":
                    formId = args[++i];
                    break;
                case "--task":
                    taskClass = args[++i];
                    break;
                case "--report":
                    reportClass = args[++i];
                    break;
                case "--data":
                    MemoryStore.load(new String(Files.readAllBytes(Paths.get(args[++i])), StandardCharsets.UTF_8));
                    break;
                case "--status":
                    status = args[++i];
                    break;
                case "--pk":
                    pk = value(args[++i]);
                    break;
                case "--app":
                    appId = args[++i];
                    break;
                case "--parent":
                    parentForm = args[++i];
                    break;
                case "--param":
                    params.add(args[++i]);
                    break;
                default:
                    events.add(args[i]);
            }
        }
        if (taskClass != null) {
            runTask(taskClass, params);
            return null;
        }
        if (reportClass != null) {
            runReport(reportClass, params);
            return null;
        }
        List<IFormPlugin> plugins = create(pluginClasses);
        FormShowParameter parameter;
        boolean plainForm = formId != null && MetadataServiceHelper.exists(formId)
                && "form".equals(MetadataServiceHelper.section("entities").getJSONObject(formId).getString("kind"));
        if (!plainForm && status == null && pk == null && plugins.stream().anyMatch(AbstractListPlugin.class::isInstance)) {
            parameter = new ListShowParameter();
            ((ListShowParameter) parameter).setBillFormId(formId);
        } else if (pk != null || status != null) {
            // an editor of a row, or a new one (a bill page)
            parameter = new BillShowParameter();
            ((BillShowParameter) parameter).setPkId(pk);
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        parameter.setAppId(appId);
        parameter.setStatus(status != null ? OperationStatus.valueOf(status) : pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (parentForm != null) {
            FormView.openerPage(parentForm);
            parameter.setParentPageId(parentForm);
            parameter.setParentFormId(parentForm);
        }
        for (String param : params) {
            parameter.setCustomParam(param.substring(0, param.indexOf('=')), paramValue(param.substring(param.indexOf('=') + 1)));
        }
        return open(parameter, pluginClasses, plugins, pk);
    }

    /** A parameter's value: "@@FILE" the object serialized in the file, "@FILE" its text, else the value. */
    private static Object paramValue(String text) throws IOException {
        if (text.matches("int:-?\\d+")) {
            return Integer.valueOf(text.substring(4));
        }
        if (text.startsWith("@@")) {
            return ObjectSerialUtil.deSerializedBytes(fileText(text.substring(2)));
        }
        return text.startsWith("@") ? fileText(text.substring(1)) : value(text);
    }

    /** Runs a report data plug-in with the parameters as its custom parameters; prints its columns and rows. */
    private static void runReport(String reportClass, List<String> params) throws IOException {
        ReportQueryParam param = new ReportQueryParam();
        for (String item : params) {
            param.getCustomParam().put(item.substring(0, item.indexOf('=')), paramValue(item.substring(item.indexOf('=') + 1)));
        }
        List<ReportColumn> columns = new ArrayList<>();
        List<Map<String, Object>> rows = ReportList.query(reportClass, param, columns);
        System.out.println("> report " + reportClass);
        HostLog.drain().forEach(line -> System.out.println("  " + line));
        System.out.println("  columns " + columns.stream().filter(column -> !column.isHide()).map(ReportColumn::getFieldKey).collect(java.util.stream.Collectors.toList()));
        System.out.println("  " + rows.size() + " rows");
        rows.forEach(row -> System.out.println("  " + row));
    }

    /** The text of a file, without the line end. */
    private static String fileText(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
    }

    /** Hands a task with its parameters to the scheduler, which runs it; there is no page. */
    private static void runTask(String taskClass, List<String> params) throws IOException {
        Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (String param : params) {
            values.put(param.substring(0, param.indexOf('=')), paramValue(param.substring(param.indexOf('=') + 1)));
        }
        JobInfo job = new JobInfo();
        job.setName(taskClass);
        job.setTaskClassname(taskClass);
        job.setParams(values);
        String taskId = JobClient.dispatch(job);
        JobClient.runDispatched();
        HostLog.add("task " + taskId + " " + JobClient.queryTask(taskId).getStatus() + ": " + JobClient.queryTask(taskId).getData());
        System.out.println("> task " + taskClass);
        HostLog.drain().forEach(line -> System.out.println("  " + line));
    }

    /** The plug-ins of the classes, created as the host does for each request. */
    private static List<IFormPlugin> create(List<String> pluginClasses) {
        List<IFormPlugin> plugins = new ArrayList<>();
        for (String name : pluginClasses) {
            try {
                plugins.add((IFormPlugin) Class.forName(name).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create plug-in " + name, e);
            }
        }
        return plugins;
    }

    /** The start of a request: fresh plug-ins, initialized and listening. */
    private static void listen(FormView view, List<IFormPlugin> plugins) {
        EventObject event = new EventObject(view);
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(event));
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            // A list's toolbar items reach its list plug-ins without their asking.
            Toolbar toolbar = view.getControl("toolbarap");
            plugins.stream().filter(AbstractListPlugin.class::isInstance).forEach(plugin -> toolbar.addItemClickListener((AbstractListPlugin) plugin));
            ((ListView) view).listenToGroupTree();
        }
    }

    private static HostRunner open(FormShowParameter parameter, List<String> pluginClasses, List<IFormPlugin> plugins, Object pk) {
        FormView.pageOpener = HostRunner::openPage;
        FormView view = parameter instanceof ListShowParameter ? new ListView(parameter) : new FormView(parameter);
        HostRunner runner = new HostRunner(view, pluginClasses);
        runner.step("open " + parameter.getFormId(), () -> lifecycle(view, parameter, plugins, pk));
        return runner;
    }

    /** The open lifecycle of a page, in the order the host runs it. */
    private static void lifecycle(FormView view, FormShowParameter parameter, List<IFormPlugin> plugins, Object pk) {
        String entity = parameter.getFormId() == null ? "" : parameter.getFormId();
        view.setDataEntity(BusinessDataServiceHelper.newDynamicObject(entity));
        view.newRequest(plugins);
        EventObject event = new EventObject(view);
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view, parameter);
        plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            // the host does not open the page; it shows why
            view.setOpenRefused(true);
            HostLog.add("the page does not open: " + preOpen.getCancelMessage());
            return;
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(MetadataServiceHelper.getDataEntityType(entity));
        plugins.forEach(plugin -> plugin.getEntityType(typeArgs));
        MainEntityType type = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : typeArgs.getOriginalEntityType();
        view.setDataEntity(new DynamicObject(type));
        listen(view, plugins);
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
        if (pk != null && data == null) {
            throw new KDBizException("no " + entity + " row " + pk);
        }
        if (data != null) {
            DynamicObject typed = new DynamicObject(type);
            data.values().forEach(typed::set);
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                // a new record built from the row (a copy): saved as a row of its own
                typed.set("id", null);
            }
            view.setDataEntity(typed);
        }
        if (data == null) {
            defaults(view.getModel().getDataEntity(), entity);
            kd.bos.entity.datamodel.events.BizDataEventArgs bizData = new kd.bos.entity.datamodel.events.BizDataEventArgs();
            plugins.forEach(plugin -> plugin.createNewData(bizData));
            if (bizData.getDataEntity() instanceof DynamicObject) {
                view.setDataEntity((DynamicObject) bizData.getDataEntity());
            }
        }
        view.getModel().beginInit();
        if (data == null && type.getProperty("group") instanceof BasedataProp && parameter.getCustomParam("group") != null) {
            // a new row of grouped basedata is of the group its list had focused
            view.getModel().setValue("group", parameter.getCustomParam("group"));
        }
        plugins.forEach(plugin -> {
            if (data == null) {
                plugin.afterCreateNewData(event);
            } else {
                plugin.afterLoadData(event);
            }
        });
        view.getModel().endInit();
        plugins.forEach(plugin -> plugin.beforeBindData(event));
        plugins.forEach(plugin -> plugin.afterBindData(event));
        plugins.stream().filter(AbstractReportFormPlugin.class::isInstance)
                .forEach(plugin -> ((AbstractReportFormPlugin) plugin).initDefaultQueryParam(new ReportQueryParam()));
        if (parameter instanceof ListShowParameter) {
            view.getControl(BillList.KEY);
            ((ListView) view).showGroupTree();
        }
    }

    /**
     * The values new data of the entity starts with, as its metadata gives them ("defaults": {field: value};
     * "@user", the signed-in user).
     */
    private static void defaults(DynamicObject data, String entity) {
        JSONObject form = MetadataServiceHelper.section("entities").getJSONObject(entity);
        JSONObject defaults = form == null ? null : form.getJSONObject("defaults");
        if (defaults == null) {
            return;
        }
        defaults.forEach((field, value) -> {
            Object given = "@user".equals(value) ? kd.bos.context.RequestContext.get().getCurrUserId() : value;
            kd.bos.dataentity.metadata.IDataEntityProperty property = data.getDataEntityType().getProperty(field);
            data.set(field, property instanceof BasedataProp ? BusinessDataServiceHelper.loadSingle(given, ((BasedataProp) property).getBaseEntityId()) : given);
        });
    }

    /**
     * A page shown inside another opens with the plug-ins it is given (a list page, those added to
     * it; another page, those metadata.json names for its form, "plugins"), in the same request; its
     * list loads at once.
     */
    private static FormView openPage(FormShowParameter parameter) {
        JSONObject form = MetadataServiceHelper.section("entities").getJSONObject(parameter.getFormId());
        List<String> formPlugins = form == null || form.getJSONArray("plugins") == null ? new ArrayList<>() : form.getJSONArray("plugins").toJavaList(String.class);
        List<IFormPlugin> plugins = create(parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getCustPlugins() : formPlugins);
        FormView page = parameter instanceof ListShowParameter ? new ListView(parameter) : new FormView(parameter);
        lifecycle(page, parameter, plugins, null);
        page.getControls().values().stream().filter(BillList.class::isInstance).forEach(list -> ((BillList) list).load());
        return page;
    }

    /** Plays one event and returns the lines a user would see. */
    public List<String> play(String event) {
        int colon = event.indexOf(':');
        String kind = colon < 0 ? event : event.substring(0, colon);
        String arg = colon < 0 ? "" : event.substring(colon + 1);
        return step(event, () -> {
            if (view.isOpenRefused()) {
                HostLog.add("the page is not open");
                return;
            }
            String unreachable = unreachable(kind, arg);
            if (unreachable != null) {
                // the browser offers nothing to do on it
                HostLog.add(unreachable);
                return;
            }
            List<IFormPlugin> plugins = create(pluginClasses);
            view.newRequest(plugins);
            listen(view, plugins);
            switch (kind) {
                case "set":
                    set(arg.substring(0, arg.indexOf('=')), value(arg.substring(arg.indexOf('=') + 1)));
                    break;
                case "click":
                    view.getControl(arg).click();
                    break;
                case "item":
                    view.getControls().values().stream().filter(c -> c instanceof Toolbar && ((Toolbar) c).hasItemClickListeners())
                            .findFirst().map(Toolbar.class::cast)
                            .orElseThrow(() -> new IllegalStateException("nothing listens to a toolbar")).itemClick(arg);
                    break;
                case "op":
                    view.invokeOperation(arg);
                    break;
                case "tree":
                    ((TreeView) view.getControl(arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : "treeviewap")).clickNode(arg.substring(arg.indexOf('=') + 1));
                    break;
                case "dblclick":
                    // dblclick:NODEID, a node of the tree treeviewap double-clicked; dblclick:TREE=NODEID of the tree TREE
                    ((TreeView) view.getControl(arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : "treeviewap")).doubleClickNode(arg.substring(arg.indexOf('=') + 1));
                    break;
                case "tab":
                    ((Tab) view.getControl(arg.substring(0, arg.indexOf('=')))).activeTab(arg.substring(arg.indexOf('=') + 1));
                    break;
                case "f7":
                    ((BasedataEdit) view.getControl(arg)).f7();
                    break;
                case "search":
                    // search:BOX=TEXT, the text entered in the search box BOX
                    ((Search) view.getControl(arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : "searchap")).enter(arg.substring(arg.indexOf('=') + 1));
                    break;
                case "select":
                    if (!arg.contains("=") && view.getControls().get("reportlistap") instanceof ReportList) {
                        int[] rows = Arrays.stream(arg.split(",")).filter(row -> !row.isEmpty()).mapToInt(Integer::parseInt).toArray();
                        ((ReportList) view.getControl("reportlistap")).selectRows(rows, rows.length == 0 ? 0 : rows[rows.length - 1]);
                        break;
                    }
                    // select:LIST=PK,PK, the rows of the list LIST
                    ((BillList) view.getControl(arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : BillList.KEY))
                            .select(Arrays.stream(arg.substring(arg.indexOf('=') + 1).split(",")).filter(pk -> !pk.isEmpty()).map(HostRunner::value).toArray());
                    break;
                case "filter":
                    // filter:FIELD OP VALUE, the user's filter on the list (OP one of = != > >= < <=); filter: takes it away
                    java.util.regex.Matcher condition = java.util.regex.Pattern.compile("([\\w.]+)\\s*(!=|>=|<=|=|>|<)\\s*(.*)").matcher(arg);
                    if (!arg.isEmpty() && !condition.matches()) {
                        throw new IllegalArgumentException("not a filter: " + arg);
                    }
                    ((BillList) view.getControl(BillList.KEY)).filterBy("filter", arg.isEmpty() ? null
                            : new kd.bos.orm.query.QFilter(condition.group(1), condition.group(2), value(condition.group(3))));
                    break;
                case "page":
                    ((BillList) view.getControl(BillList.KEY)).showPage(Integer.parseInt(arg));
                    break;
                case "link":
                    if (arg.endsWith("]")) {
                        // a hyperlink of an entry grid's row: GRID=FIELD[N]
                        String linked = arg.substring(arg.indexOf('=') + 1);
                        ((kd.bos.form.control.AbstractGrid) view.getControl(arg.substring(0, arg.indexOf('=')))).hyperLinkClick(
                                linked.substring(0, linked.indexOf('[')), Integer.parseInt(linked.substring(linked.indexOf('[') + 1, linked.length() - 1)));
                        break;
                    }
                    if (!arg.contains("=") && view.getControls().get("reportlistap") instanceof ReportList) {
                        // a report's hyperlink, on its focused row
                        ReportList report = view.getControl("reportlistap");
                        if (report.getEntryState().getFocusRow() == 0) {
                            HostLog.add("no row of the report has the focus");
                        } else {
                            report.hyperLinkClick(arg);
                        }
                        break;
                    }
                    // link:LIST=FIELD, on the focused row of the list LIST
                    link(arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : BillList.KEY, arg.substring(arg.indexOf('=') + 1));
                    break;
                case "closed":
                    closed(arg);
                    break;
                case "spread":
                    spread(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                    break;
                case "upload":
                    upload(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                    break;
                case "show":
                    // show:ENTRY, the rows of an entry grid as the user sees them
                    kd.bos.dataentity.entity.DynamicObjectCollection shownRows = view.getModel().getEntryEntity(arg);
                    List<String> shownCells = new ArrayList<>();
                    for (DynamicObject shownRow : shownRows) {
                        Map<String, Object> cells = new java.util.LinkedHashMap<>(shownRow.values());
                        cells.remove("id");
                        cells.remove("seq");
                        cells.values().removeIf(cell -> cell == null || "".equals(cell));
                        shownCells.add(cells.toString());
                    }
                    HostLog.add(arg + " rows: " + shownRows.size() + (shownCells.isEmpty() ? "" : " " + String.join(" ", shownCells)));
                    break;
                case "cell":
                    String cell = arg.substring(arg.indexOf('=') + 1);
                    ((EntryGrid) view.getControl(arg.substring(0, arg.indexOf('=')))).cellClick(cell.substring(0, cell.indexOf('[')),
                            Integer.parseInt(cell.substring(cell.indexOf('[') + 1, cell.length() - 1)));
                    break;
                case "row":
                    ((EntryGrid) pageOf(arg.substring(0, arg.indexOf('='))).getControl(arg.substring(0, arg.indexOf('=')))).rowClick(Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
                    break;
                case "expand":
                    ((TreeEntryGrid) view.getControl(arg.substring(0, arg.indexOf('=')))).expand(Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
                    break;
                case "custom":
                    // custom:CONTROL:EVENT=ARGS, the front-end component's event with its arguments (text; @FILE the file's)
                    String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
                    String customArgs = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : null;
                    try {
                        customArgs = customArgs != null && customArgs.startsWith("@") ? fileText(customArgs.substring(1)) : customArgs;
                    } catch (IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                    CustomEventArgs custom = new CustomEventArgs(view.getControl(name.substring(0, name.indexOf(':'))), name.substring(0, name.indexOf(':')),
                            name.substring(name.indexOf(':') + 1), customArgs);
                    view.getPlugins().stream().filter(AbstractFormPlugin.class::isInstance).forEach(p -> ((AbstractFormPlugin) p).customEvent(custom));
                    break;
                case "confirm":
                    ConfirmCallBackListener listener = view.takeConfirm();
                    if (listener == null) {
                        HostLog.add("no confirmation is waiting");
                    } else {
                        MessageBoxClosedEvent answer = new MessageBoxClosedEvent(view, listener.getCallBackId(), "yes".equals(arg) ? MessageBoxResult.Yes : MessageBoxResult.No,
                                view.getTakenConfirmValue());
                        // a listener of no plug-in tells every plug-in of the page
                        if (listener.getPlugin() == null) {
                            view.getPlugins().forEach(plugin -> plugin.confirmCallBack(answer));
                        } else {
                            view.pluginLike(listener.getPlugin()).confirmCallBack(answer);
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown event " + event);
            }
        });
    }

    /** Why the user cannot reach the control a field change, click, item, F7 or operation acts on (hidden, disabled), or null. */
    private String unreachable(String kind, String arg) {
        if (!Arrays.asList("set", "click", "item", "f7", "op").contains(kind)) {
            return null;
        }
        String key = "set".equals(kind) ? arg.substring(0, arg.indexOf('=')) : arg;
        String control = key.contains("[") ? key.substring(0, key.indexOf('[')) : key;
        FormView page = pageOf(control);
        if (Boolean.FALSE.equals(page.getVisible(control))) {
            return control + " is hidden";
        }
        return Boolean.FALSE.equals(page.getEnabled(control)) || Boolean.FALSE.equals(page.getEnabled(key)) ? key + " is disabled" : null;
    }

    /** The page of a grid or field: this one, unless only a page shown inside it has an entry or field (of an entry too) of that key. */
    private FormView pageOf(String key) {
        if (has(view, key) || view.getControls().get(key) != null) {
            return view;
        }
        return view.getPages().stream().filter(page -> has(page, key)).findFirst().orElse(view);
    }

    private static boolean has(FormView page, String key) {
        return page.getModel().getDataEntityType().getProperty(key) != null || ((FormModel) page.getModel()).entryOf(key) != null;
    }

    /** Sets a field, or the field of an entry row ("FIELD[N]", from 0), on the page that has it. */
    private void set(String field, Object value) {
        if (field.endsWith("]") && field.contains("[")) {
            pageOf(field.substring(0, field.indexOf('['))).getModel().setValue(field.substring(0, field.indexOf('[')), value,
                    Integer.parseInt(field.substring(field.indexOf('[') + 1, field.length() - 1)));
        } else {
            pageOf(field).getModel().setValue(field, value);
        }
    }

    /**
     * The page's spreadsheet posts an action to its service: a JSON array gives its cells, an object the
     * parameters of a method (numbers read as the browser sends them).
     */
    private void spread(String action, String json) {
        ISpreadAction service = view.getService(ISpreadAction.class);
        if (service == null) {
            throw new IllegalStateException("the page has no spreadsheet");
        }
        Object parsed = plain(JSON.parse(json));
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        if (parsed instanceof List) {
            List<java.util.LinkedHashMap<String, Object>> values = new ArrayList<>();
            ((List<?>) parsed).forEach(value -> values.add((java.util.LinkedHashMap<String, Object>) value));
            data.setValues(values);
        } else {
            data.setInvokeParams((java.util.LinkedHashMap<String, Object>) parsed);
        }
        service.doAction(action, data);
    }

    /** JSON objects and arrays as plain maps (in order) and lists. */
    private static Object plain(Object value) {
        if (value instanceof Map) {
            java.util.LinkedHashMap<String, Object> map = new java.util.LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k.toString(), plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    /** Uploads a file into an attachment panel, kept by the temporary file cache; no file removes the upload; onto an image, its URL. */
    private void upload(String key, String file) {
        if (view.getControl(key) instanceof Image) {
            try (InputStream in = Files.newInputStream(Paths.get(file))) {
                ((Image) view.getControl(key)).upload(new TempFileCache().upload(Paths.get(file).getFileName().toString(), in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return;
        }
        AttachmentPanel panel = view.getControl(key);
        if (file.isEmpty()) {
            panel.remove();
            return;
        }
        Path path = Paths.get(file);
        String name = path.getFileName().toString();
        try (InputStream in = Files.newInputStream(path)) {
            Map<String, Object> uploaded = new java.util.LinkedHashMap<>();
            uploaded.put("url", new TempFileCache().upload(name, in));
            uploaded.put("name", name);
            uploaded.put("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            panel.upload(uploaded);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void link(String key, String field) {
        BillList list = view.getControl(key);
        ListSelectedRow row = list.getSelectedRows().stream().filter(r -> r.getPrimaryKeyValue().equals(list.getFocusRowPkId())).findFirst().orElse(null);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list, field, row));
        list.hyperLinkClick(args.getHyperLinkClickEvent());
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(list.getEntityType().getName());
            bill.setPkId(list.getFocusRowPkId());
            bill.setStatus(OperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(bill);
        }
    }

    private void closed(String arg) {
        String action = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String returned = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : null;
        Object data;
        try {
            // read as a parameter ("@@FILE": the object serialized in the file, as a page returns it; "int:N")
            data = returned == null || returned.startsWith("obj:") ? null : paramValue(returned);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // the forms this page opened, then those opened by the pages shown inside it (last first)
        List<FormShowParameter> shownForms = new ArrayList<>();
        view.getPages().forEach(page -> shownForms.addAll(page.getShownForms()));
        shownForms.addAll(view.getShownForms());
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter shown = shownForms.get(i);
            if (shown.getCloseCallBack() != null && action.equals(shown.getCloseCallBack().getActionId())) {
                FormView opener = view.getPages().stream().filter(page -> page.getShownForms().contains(shown)).findFirst().orElse(view);
                if (shown instanceof ListShowParameter && data instanceof List) {
                    ListSelectedRowCollection rows = new ListSelectedRowCollection();
                    for (Object pk : (List<?>) data) {
                        Map<String, Object> stored = MemoryStore.find(((ListShowParameter) shown).getBillFormId(), pk);
                        ListSelectedRow row = new ListSelectedRow(MemoryStore.idOf(pk), stored == null ? null : (String) stored.get("number"));
                        row.setName(stored == null ? null : (String) stored.get("name"));
                        rows.add(row);
                    }
                    data = rows;
                } else if (returned != null && returned.startsWith("obj:{")) {
                    // "obj:JSON": the data object of the closed form's entity with the values, as a page returns its data
                    data = kd.bos.servicehelper.BusinessDataServiceHelper.toDataObject(shown.getFormId(), (Map<String, Object>) value(returned.substring(4)));
                } else if (returned != null && returned.startsWith("obj:")) {
                    // "obj:FIELD=VALUE": the value of a field of that data object, as a page returns a field's value
                    String field = returned.substring(4, returned.indexOf('='));
                    data = kd.bos.servicehelper.BusinessDataServiceHelper.toDataObject(shown.getFormId(),
                            java.util.Collections.singletonMap(field, value(returned.substring(returned.indexOf('=') + 1)))).get(field);
                } else if (data == null && JobForm.PROGRESS_FORM.equals(shown.getFormId())) {
                    data = JobForm.returnData(shown.getCustomParam("taskId"));
                }
                ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(opener, action, data);
                if (shown.getCloseCallBack().getPlugin() == null) {
                    callBackObject(shown.getCloseCallBack().getClassName()).closedCallBack(closedEvent);
                } else {
                    opener.pluginLike(shown.getCloseCallBack().getPlugin()).closedCallBack(closedEvent);
                }
                return;
            }
        }
        HostLog.add("no form was opened with callback " + action);
    }

    /** The object a callback of a class is made of, as the host makes it. */
    private static ICloseCallBack callBackObject(String className) {
        try {
            return (ICloseCallBack) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create callback " + className, e);
        }
    }

    /** Runs a step as the host does: a business exception is shown as an error; then the page settles. */
    private List<String> step(String title, Runnable work) {
        ThreadCache.clear();
        try {
            work.run();
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
        }
        for (List<String> names = view.takeClientCallBacks(); !names.isEmpty(); names = view.takeClientCallBacks()) {
            for (String name : names) {
                view.getPlugins().forEach(plugin -> plugin.clientCallBack(new ClientCallBackEvent(view, name)));
            }
        }
        JobClient.runDispatched();
        // The browser polls a running progress bar (a request each time) until it stops.
        for (int polls = 0; polls < 100 && view.getControls().values().stream().anyMatch(c -> c instanceof ProgressBar && ((ProgressBar) c).isRunning()); polls++) {
            view.newRequest(create(pluginClasses));
            listen(view, view.getPlugins());
            view.getControls().values().stream().filter(c -> c instanceof ProgressBar && ((ProgressBar) c).isRunning()).map(ProgressBar.class::cast).findFirst().ifPresent(ProgressBar::poll);
        }
        try {
            view.getControls().values().stream().filter(BillList.class::isInstance).forEach(list -> ((BillList) list).load());
            // and those of the pages shown inside it
            view.getPages().forEach(page -> page.getControls().values().stream().filter(BillList.class::isInstance).forEach(list -> ((BillList) list).load()));
        } catch (KDBizException e) {
            // the list does not load; the host shows why
            view.showErrorNotification(e.getMessage());
        }
        List<String> lines = HostLog.drain();
        System.out.println("> " + title);
        lines.forEach(line -> System.out.println("  " + line));
        return lines;
    }

    private static Object value(String text) {
        try {
            return wholeNumbersAsLong(JSON.parse(text));
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** Whole numbers as Long, the type of the host's ids, inside objects and arrays too. */
    private static Object wholeNumbersAsLong(Object value) {
        if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        }
        if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((k, v) -> wholeNumbersAsLong(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(HostRunner::wholeNumbersAsLong);
        }
        return value;
    }
}
