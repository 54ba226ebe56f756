// Stand-in for the host platform's report query parameters (kd.bos): custom parameters the report form
// hands to the report's data query, the head filters, and the order the user sorted by (none here).
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {

    private final Map<String, Object> customParam = new LinkedHashMap<>();

    private final FilterInfo filter = new FilterInfo();

    private String sortInfo;

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public String getSortInfo() {
        return sortInfo;
    }
}
