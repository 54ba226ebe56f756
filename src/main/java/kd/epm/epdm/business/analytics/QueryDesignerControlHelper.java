package kd.epm.epdm.business.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.common.util.D;

/**
 * Fields of query designs: rows read under their columns shown under their headers, and fields picked
 * written into an entry.
 */
public class QueryDesignerControlHelper {

    /** The rows with each value under the header of its column (the n-th column under the n-th header). */
    public static List<Map<String, Object>> transferFieldAlias(long dataModelId, List<String> headers, List<Map<String, Object>> rows) {
        List<Map<String, Object>> shown = new ArrayList<>();
        for (Map<String, Object> row : rows == null ? new ArrayList<Map<String, Object>>() : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            List<Object> cells = new ArrayList<>(row.values());
            for (int i = 0; i < headers.size() && i < cells.size(); i++) {
                values.put(headers.get(i), cells.get(i));
            }
            shown.add(values);
        }
        return shown;
    }

    /**
     * The fields picked (a list of {fullnumber, label, type, customData: {$row}}) go into the entry the
     * callback names, from the row it was opened for on, rows added as needed; each entry field takes
     * the picked key the mapping gives it.
     */
    public static void fieldsFullCallBack(IDataModel model, IFormView view, ClosedCallBackEvent event, Map<String, String> mapping) {
        if (!(event.getReturnData() instanceof List)) {
            return;
        }
        String entry = event.getActionId();
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        List<Map<String, Object>> picked = (List<Map<String, Object>>) event.getReturnData();
        for (int i = 0; i < picked.size(); i++) {
            Map<String, Object> field = picked.get(i);
            Object customData = field.get("customData");
            int row = (customData instanceof Map ? D.i(((Map<?, ?>) customData).get("$row")) : 0) + i;
            while (rows.size() <= row) {
                model.createNewEntryRow(entry);
            }
            for (Map.Entry<String, String> column : mapping.entrySet()) {
                rows.get(row).set(column.getKey(), field.get(column.getValue()));
            }
        }
    }
}
