package kd.epm.epdm.common.enums.form;

/**
 * Fields of the form of a data view model, a resource of the integration platform defined by SQL: its id,
 * number, name, catalog, remark, the app it is for, its SQL and its entry "fields".
 */
public enum EpdmDatamodelViewEnum {

    id, number, name, catalog, remark, source_app, sql, fields;

    /** The field key. */
    public String s() {
        return name();
    }
}
