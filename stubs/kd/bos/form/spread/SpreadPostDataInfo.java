// Stand-in for the host platform's spreadsheet post (kd.bos): what the browser's sheet sends with an
// action, its cells ({r, c, v} each, or the selection {r, c, rc, cc}) and the parameters of a method it asks for.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {

    private List<LinkedHashMap<String, Object>> values = new ArrayList<>();

    private LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>();

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<LinkedHashMap<String, Object>> values) {
        this.values = values;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    public void setInvokeParams(LinkedHashMap<String, Object> invokeParams) {
        this.invokeParams = invokeParams;
    }
}
