package kd.epm.epdm.business.check.model.column;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epdm.business.check.servicehelper.CheckDDLServiceHelper;

/**
 * A column a check list or report creates: the field of the check record (or of its detail row) it
 * shows, its caption, whether it shows a basedata value, can be filtered, links, shows, and the group
 * header it sits under.
 */
public class Column implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DETAIL_PREFIX = "detail.";

    private final String fieldKey;

    private final LocaleString caption;

    private boolean detail;

    private final boolean baseData;

    private final boolean filter = true;

    private boolean hyperlink;

    private boolean visible = true;

    private String groupKey;

    private String relationFieldKey;

    private String entityName;

    protected Column(String fieldKey, LocaleString caption, boolean detail, boolean baseData) {
        this.fieldKey = fieldKey;
        this.caption = caption;
        this.detail = detail;
        this.baseData = baseData;
    }

    /** A field of the check record. */
    public static Column newMainColumn(String fieldKey, LocaleString caption) {
        return new Column(fieldKey, caption, false, false);
    }

    /** A basedata field of the check record. */
    public static Column newMainBaseDataColumn(String fieldKey, LocaleString caption) {
        return new Column(fieldKey, caption, false, true);
    }

    /** A basedata field of the record as a list shows it. */
    public static Column newMainBaseDataBillistColumn(String fieldKey, LocaleString caption) {
        return new Column(fieldKey, caption, false, true);
    }

    /** A field of the detail rows. */
    public static Column newEntryColumn(String fieldKey, LocaleString caption) {
        return new Column(fieldKey, caption, true, false);
    }

    /** A basedata field of the detail rows. */
    public static Column newEntryBaseDataColumn(String fieldKey, LocaleString caption) {
        return new Column(fieldKey, caption, true, true);
    }

    /** A field of the detail rows that refers to a row of the entity. */
    public static Column newEntryBaseDataColumn(String fieldKey, LocaleString caption, String entityName) {
        return newEntryBaseDataColumn(fieldKey, caption).setEntityName(entityName);
    }

    public static DecimalColumn newDecimalColumn(String fieldKey, LocaleString caption, int scale) {
        return new DecimalColumn(fieldKey, caption, scale);
    }

    public static DateTimeColumn newDateTimeColumn(String fieldKey, LocaleString caption, String dateRegix) {
        return new DateTimeColumn(fieldKey, caption, dateRegix);
    }

    /** The list property of a field: a field of the detail rows is "detail." and its entry field name. */
    public static String buildPropertyKey(String fieldKey, boolean detail) {
        return detail ? DETAIL_PREFIX + CheckDDLServiceHelper.convertEntryFormName(fieldKey) : fieldKey;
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

    public Column setDetail(boolean detail) {
        this.detail = detail;
        return this;
    }

    public boolean isBaseData() {
        return baseData;
    }

    public boolean isFilter() {
        return filter;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public Column setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public Column setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public Column setGroupKey(String groupKey) {
        this.groupKey = groupKey;
        return this;
    }

    /** The field the column's value stands for (a column of another name showing it). */
    public String getRelationFieldKey() {
        return relationFieldKey;
    }

    public Column setRelationFieldKey(String relationFieldKey) {
        this.relationFieldKey = relationFieldKey;
        return this;
    }

    /** The entity a basedata column refers to. */
    public String getEntityName() {
        return entityName;
    }

    public Column setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }
}
