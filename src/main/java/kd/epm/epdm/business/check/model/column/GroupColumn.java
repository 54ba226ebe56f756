/*
 * Holds a header's key and caption; CheckCreateColumnParam stores headers by field key, so a
 * second header with the same key replaces the first.
 */
package kd.epm.epdm.business.check.model.column;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A header over the columns whose group key is its field key.
 */
public class GroupColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldKey;

    private final LocaleString caption;

    /**
     * Private, so headers come only from newGroupColumn.
     */
    private GroupColumn(String fieldKey, LocaleString caption) {
        this.fieldKey = fieldKey;
        this.caption = caption;
    }

    public static GroupColumn newGroupColumn(String fieldKey, LocaleString caption) {
        return new GroupColumn(fieldKey, caption);
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
