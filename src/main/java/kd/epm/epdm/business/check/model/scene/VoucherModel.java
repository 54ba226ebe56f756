/*
 * Groups a scenario's voucher fields by key into three maps: head, line and extra. Each map is
 * final and filled in place through its getter. CheckMsService.Template.lines adds the head and
 * line keys to the columns it reads.
 */
package kd.epm.epdm.business.check.model.scene;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epdm.business.check.model.ddl.Field;

/**
 * The voucher model of a scenario: its head, line and extra fields, by field key.
 */
public class VoucherModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion-ordered, so columns built from these keys follow the order the fields were put.
     */
    private final Map<String, Field> headFieldMap = new LinkedHashMap<>();

    private final Map<String, Field> lineFieldMap = new LinkedHashMap<>();

    private final Map<String, Field> itFieldMap = new LinkedHashMap<>();

    public Map<String, Field> getHeadFieldMap() {
        return headFieldMap;
    }

    public Map<String, Field> getLineFieldMap() {
        return lineFieldMap;
    }

    public Map<String, Field> getItFieldMap() {
        return itFieldMap;
    }
}
