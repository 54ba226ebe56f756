package kd.epm.epdm.common.enums.form;

/**
 * Fields of a multi-dimensional data source (epdm_dsmulti {number, category, databaselink, app, model,
 * modelnum, bizmodel or bizmodeleb, bizmodelid, bizmodelnum, entryentity: [{dimnumber, dimname, dimtype,
 * dimensionid, mddimtype}]}).
 */
public enum EpdmDsMultiEnum {

    id, number, category, databaselink, app, model, modelnum, bizmodel, bizmodeleb, bizmodelid, bizmodelnum,
    entryentity, dimnumber, dimname, dimtype, dimensionid, mddimtype;

    /** The entity of the multi-dimensional data sources. */
    public String ID() {
        return "epdm_dsmulti";
    }

    /** The field key. */
    public String s() {
        return name();
    }
}
