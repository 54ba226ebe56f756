package kd.epm.epdm.business.check.model.scene;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epdm.business.check.model.ddl.Field;

/**
 * The balance model of a scenario: its dimensions, amounts and extra fields, by field key.
 */
public class BalanceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Field> dimFieldMap = new LinkedHashMap<>();

    private final Map<String, Field> mergicFieldMap = new LinkedHashMap<>();

    private final Map<String, Field> itFieldMap = new LinkedHashMap<>();

    public Map<String, Field> getDimFieldMap() {
        return dimFieldMap;
    }

    public Map<String, Field> getMergicFieldMap() {
        return mergicFieldMap;
    }

    public Map<String, Field> getItFieldMap() {
        return itFieldMap;
    }

    /** The field of the key in any section, or null. */
    public Field getField(String key) {
        Field field = dimFieldMap.get(key);
        field = field != null ? field : mergicFieldMap.get(key);
        return field != null ? field : itFieldMap.get(key);
    }
}
