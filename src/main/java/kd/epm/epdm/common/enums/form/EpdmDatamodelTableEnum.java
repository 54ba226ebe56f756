package kd.epm.epdm.common.enums.form;

/**
 * Fields of the form of a data table model (its number, name, table, catalog, owning app "biz", remark and
 * the entry "fields"; "id" the data model edited, "datamodel" its resource), and the form itself.
 */
public enum EpdmDatamodelTableEnum {

    id, datamodel, number, name, table, catalog, biz, remark, fields;

    /** The field key. */
    public String s() {
        return name();
    }

    /** The form of a data table model. */
    public static String getFormId() {
        return "epdm_dm_table";
    }
}
