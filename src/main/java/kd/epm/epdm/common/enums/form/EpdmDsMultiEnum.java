package kd.epm.epdm.common.enums.form;

/**
 * Fields of a multi-dimensional data source (epdm_dsmulti {databaselink, app, model, bizmodelid}).
 */
public enum EpdmDsMultiEnum {

    id;

    /** The entity of the multi-dimensional data sources. */
    public String ID() {
        return "epdm_dsmulti";
    }
}
