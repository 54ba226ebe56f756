package kd.epm.epdm.business.analytics;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Shows the rows of a query in the result grid of a page (its entry "entryentity"), a column per header.
 */
public class QueryResultHelper {

    public static final String RESULT_ENTRY = "entryentity";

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
