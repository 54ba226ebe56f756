// Stand-in for the host platform's report query parameters (kd.bos): custom parameters the report form
// hands to the report's data query.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {

    private final Map<String, Object> customParam = new LinkedHashMap<>();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
