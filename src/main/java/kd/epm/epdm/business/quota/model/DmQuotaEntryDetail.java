package kd.epm.epdm.business.quota.model;

/**
 * A field of a data model quota's result: the field, its alias and its text.
 */
public class DmQuotaEntryDetail {

    private String fieldName;

    private String alias;

    private String fieldContent;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFieldContent() {
        return fieldContent;
    }

    public void setFieldContent(String fieldContent) {
        this.fieldContent = fieldContent;
    }
}
