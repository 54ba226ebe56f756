package kd.epm.epdm.business.analytics;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.common.page.InteractivePageUtil;

/**
 * Shows the rows of a query in the result grid of a page (its entry "entryentity"), a column per header;
 * or the result list of a query plan (epdm_result_view, shown inside the page's panel "resultpanel").
 */
public class QueryResultHelper {

    public static final String RESULT_ENTRY = "entryentity";

    public static final String RESULT_FORM = "epdm_result_view";

    /**
     * Shows the rows of the plan of the id (none: the page's own plan) in the page's result list, at most
     * the limit; the columns as wide as their headers unless widthDef.
     */
    public static void showResultUseQryParam(AbstractFormPlugin plugin, IFormView view, int limit, boolean widthDef, Long analysisId) {
        InteractivePageUtil.closePage(view, RESULT_FORM);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(RESULT_FORM);
        parameter.setBillFormId(RESULT_FORM);
        parameter.setPageId(InteractivePageUtil.getPageIdAndCache(view.getPageCache(), RESULT_FORM, true));
        parameter.getOpenStyle().setTargetKey("resultpanel");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.addCustPlugin("kd.epm.epdm.formplugin.analytics.QueryResultViewListPlugin");
        parameter.setCustomParam("analysisId", analysisId == null ? 0L : analysisId);
        parameter.setCustomParam("pageId", view.getPageId());
        parameter.setCustomParam("size", limit);
        parameter.setCustomParam("widthDef", widthDef);
        view.showForm(parameter);
    }

    public static void showResult(AbstractFormPlugin plugin, IFormView view, List<String> headers, List<Map<String, Object>> rows) {
        IDataModel model = view.getModel();
        model.deleteEntryData(RESULT_ENTRY);
        for (Map<String, Object> values : rows) {
            DynamicObject row = model.getEntryRowEntity(RESULT_ENTRY, model.createNewEntryRow(RESULT_ENTRY));
            for (String header : headers) {
                row.set(header, values.get(header));
            }
        }
        view.updateView(RESULT_ENTRY);
    }
}
