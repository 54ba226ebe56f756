/*
 * Shows a preview grid of rows selected from a data model over a database link. getData reads the
 * link, model, field map, where clause and order from the show parameters and runs the select.
 * beforeBindData then builds the column headers, either from a headers JSON array normalised into
 * label form or, failing that, from the first row's keys. It then maps field aliases for the model
 * and passes headers and rows to the shared query-result display.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.analytics.QueryResultHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;

public class EtlDataViewPlugin extends AbstractFormPlugin {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rows are fetched before the headers are built, because the fallback headers come from
        // the first row.
        List<Map<String, Object>> rows = this.getData(this.getView().getFormShowParameter());
        LinkedList<String> headers = new LinkedList<>();
        // 检查表头
        if (null != this.getView().getFormShowParameter()) {
            Object hObj = this.getView().getFormShowParameter().getCustomParam("headers");
            if (hObj instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) hObj;
                if (!jsonArray.isEmpty()) {
                    jsonArray.forEach(k -> {
                        // Hyphens, spaces and any other whitespace become underscores before the
                        // label check and a locale-independent lower-casing. For example, "Order
                        // Date" reaches validityASLabel as "Order_Date".
                        String label = k.toString().replace("-", "_");
                        label = label.replace(" ", "_");
                        label = label.replaceAll("\\s", "_");
                        label = ModelUtils.validityASLabel(label);
                        headers.add(label.toLowerCase(Locale.ROOT));
                    });
                }
            }
        }
        // Fallback only: when no usable headers were passed, the first row's keys are used, in
        // that map's iteration order.
        if (headers.isEmpty() && null != rows && !rows.isEmpty() && null != rows.get(0)) {
            Map<String, Object> row = rows.get(0);
            row.forEach((k, v) -> headers.add(k));
        }
        // The datamodel parameter must be a non-null Long; the cast unboxes it directly.
        long dataModel = (long) this.getView().getFormShowParameter().getCustomParam("datamodel");
        // Alias mapping uses the same header list that is displayed, so both stay aligned with the
        // row keys.
        rows = QueryDesignerControlHelper.transferFieldAlias(dataModel, headers, rows);
        QueryResultHelper.showResult(this, this.getView(), headers, rows);
    }

    private List<Map<String, Object>> getData(FormShowParameter formShowParameter) {
        // The dblink and datamodel parameters have the same non-null Long requirement. The fields,
        // where and order parameters are passed through unchecked.
        long dblink = (long) formShowParameter.getCustomParam("dblink");
        long dataModel = (long) formShowParameter.getCustomParam("datamodel");
        Map<String, Integer> fieldMap = (Map<String, Integer>) formShowParameter.getCustomParam("fields");
        String order = (String) formShowParameter.getCustomParam("order");
        String where = (String) formShowParameter.getCustomParam("where");

        List<Map<String, Object>> rows = EtlDataViewHelper.select(dblink, dataModel, fieldMap, where, order);
        return rows;
    }
}
