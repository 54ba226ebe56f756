// Stand-in for the host platform's filter grid (kd.bos): the fields it offers ({fieldName, fieldCaption,
// type} each) and the conditions set (JSON [{field, compare, value}]); the value of a condition picked in a
// selection list closes into it (reported as a line, the grid's editing being the browser's).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.runner.HostLog;

public class FilterGrid extends Control {

    private List<Map<String, Object>> filterFields = new ArrayList<>();

    private String value;

    public List<Map<String, Object>> getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(List<Map<String, Object>> filterFields) {
        this.filterFields = filterFields;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void closedCallBack(ClosedCallBackEvent event) {
        List<String> picked = new ArrayList<>();
        for (ListSelectedRow row : (ListSelectedRowCollection) event.getReturnData()) {
            picked.add(row.getNumber());
        }
        HostLog.add(getKey() + " takes " + picked);
    }
}
