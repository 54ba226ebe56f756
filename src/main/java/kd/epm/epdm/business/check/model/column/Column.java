package kd.epm.epdm.business.check.model.column;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A column a check list or report creates: the field of the check record (or of its detail row) it
 * shows, its caption, and whether it can be filtered.
 */
public class Column implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DETAIL_PREFIX = "detail.";

    private final String fieldKey;

    private final LocaleString caption;

    private final boolean detail;

    private final boolean baseData;

    private final boolean filter;

    public Column(String fieldKey, LocaleString caption, boolean detail, boolean baseData, boolean filter) {
        this.fieldKey = fieldKey;
        this.caption = caption;
        this.detail = detail;
        this.baseData = baseData;
        this.filter = filter;
    }

    /** The list property of a field: a field of the detail rows is "detail.FIELD". */
    public static String buildPropertyKey(String fieldKey, boolean detail) {
        return detail ? DETAIL_PREFIX + fieldKey : fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getPropertyKey() {
        return buildPropertyKey(fieldKey, detail);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public boolean isDetail() {
        return detail;
    }

    public boolean isBaseData() {
        return baseData;
    }

    public boolean isFilter() {
        return filter;
    }
}
