// Stand-in for the base module's form opener (kd.epm.epbs): opens a form with a caption and custom
// parameters, modal unless told otherwise, calling the plug-in back on close when an action is given.
package kd.epm.epbs.common.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormOpener {

    public static final String DefWidth = "960px";

    public static final String DefHeight = "580px";

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
        showForm(plugin, formId, caption, params, actionId, ShowType.Modal);
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId, ShowType showType) {
        plugin.getView().showForm(buildShowForm(plugin, formId, caption, params, actionId, true, showType, null));
    }

    /** Opens the form as a page of the id. */
    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId,
                                ShowType showType, String pageId) {
        FormShowParameter parameter = buildShowForm(plugin, formId, caption, params, actionId, true, showType, null);
        parameter.setPageId(pageId);
        plugin.getView().showForm(parameter);
    }

    /** Opens a bill form in a new tab of the main page. */
    public static void showTabBill(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
        plugin.getView().showForm(buildShowForm(plugin, formId, caption, params, actionId, true, ShowType.MainNewTabPage, null));
    }

    /** A resource selector some form opened has closed; the forms here open none, so nothing is to do. */
    public static void closedResourceSelector(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
    }

    /** The parameters of a form to show; showTitle is not kept here. */
    public static FormShowParameter buildShowForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
                                                  String actionId, boolean showTitle, ShowType showType, String targetKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(showType);
        parameter.getOpenStyle().setTargetKey(targetKey);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        if (actionId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        return parameter;
    }

    /** Opens the list of a bill entity in a modal window of the given size. */
    public static void openBaseList(AbstractFormPlugin plugin, String billFormId, String caption, String width, String height,
                                    List<QFilter> filters, String actionId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (filters != null) {
            parameter.getListFilterParameter().getQFilters().addAll(filters);
        }
        buildInlineStyleCss(parameter, width, height);
        if (actionId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        plugin.getView().showForm(parameter);
    }

    /** Opens the list of a bill entity in a modal window; the config gives its caption ("caption"), the params its custom parameters. */
    public static void openBaseList(AbstractFormPlugin plugin, String billFormId, Map<String, Object> config, Map<String, Object> params, String width,
                                    String height, List<QFilter> filters, String actionId) {
        ListShowParameter parameter = buildBaseList(plugin, billFormId, (String) config.get("caption"), width, height, filters, actionId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        params.forEach(parameter::setCustomParam);
        plugin.getView().showForm(parameter);
    }

    /** The parameters of a bill form to show in the status, its close callback the action. */
    public static BillShowParameter setBillShowParameter(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
                                                         String actionId, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        if (actionId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        return parameter;
    }

    /** The parameters of the list of a bill entity of the given size, with the filters. */
    public static ListShowParameter buildBaseList(AbstractFormPlugin plugin, String billFormId, String caption, String width, String height,
                                                  List<QFilter> filters, String actionId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setCaption(caption);
        if (filters != null) {
            parameter.getListFilterParameter().getQFilters().addAll(filters);
        }
        buildInlineStyleCss(parameter, width, height);
        if (actionId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        return parameter;
    }

    public static void buildInlineStyleCss(FormShowParameter parameter, String width, String height) {
        parameter.getOpenStyle().setSize(width, height);
    }
}
