package kd.epm.epdm.common.form;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Opens the forms of this app's pages.
 */
public class FormOpener {

    /**
     * Opens the selection list (F7) of a basedata entity in a modal window of the size given, one or
     * several rows to pick, those of the ids selected, limited by the filters; closing it calls back.
     */
    public static void showF7(AbstractFormPlugin plugin, String entity, String width, String height, boolean multiSelect, Object[] selectedIds,
                              String actionId, Map<String, Object> customParams, List<QFilter> filters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        kd.epm.epbs.common.form.FormOpener.buildInlineStyleCss(parameter, width, height);
        if (selectedIds != null && selectedIds.length > 0) {
            parameter.setSelectedRows(selectedIds);
        }
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        if (filters != null) {
            parameter.getListFilterParameter().getQFilters().addAll(filters);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /** The size the form opens at. */
    public static void buildInlineStyleCss(FormShowParameter parameter, String width, String height) {
        kd.epm.epbs.common.form.FormOpener.buildInlineStyleCss(parameter, width, height);
    }
}
