package kd.epm.epdm.business.quota.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQL quota's statement read: whether it is a select that parses, and the columns it selects.
 */
public class SqlAnalysisResult {

    private final boolean valid;

    private final List<FieldInfo> selectFields;

    public SqlAnalysisResult(boolean valid, List<FieldInfo> selectFields) {
        this.valid = valid;
        this.selectFields = selectFields == null ? new ArrayList<>() : selectFields;
    }

    public boolean isValid() {
        return valid;
    }

    public List<FieldInfo> getSelectFields() {
        return selectFields;
    }
}
