package kd.epm.epdm.business.etl.vo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What to run: an ETL task and the value of each of its parameters, by parameter number.
 */
public class RunningConfig {

    private Long taskId;

    private Map<String, Object> params = new LinkedHashMap<>();

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /** Parameter configs ({number, value, ...}) as values by number. */
    public Map<String, Object> listToParams(List<Map<String, Object>> list) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map<String, Object> param : list) {
            values.put((String) param.get("number"), param.get("value"));
        }
        return values;
    }
}
