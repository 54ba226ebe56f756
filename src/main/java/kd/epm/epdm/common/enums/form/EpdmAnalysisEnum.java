package kd.epm.epdm.common.enums.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Fields of a query plan (epdm_analysis {number, name, model, link, status, security, users, fields: [{field,
 * label, datatype, func}], filters (JSON of the filter rows), orders, groups, gmethod, gparam, isdeploy,
 * creatorid, modifierid}), and the entity itself.
 */
public enum EpdmAnalysisEnum {

    id, number, name, model, link, status, security, users, fields, filters, orders, groups, isdeploy, creatorid, modifierid;

    /** The entity of the query plans. */
    public static String getFormId() {
        return "epdm_analysis";
    }

    /** The field key. */
    public String s() {
        return name();
    }

    /** Loads query plans (the constant only names the entity). */
    public static EpdmAnalysisEnum get() {
        return id;
    }

    /** The stored plan of the id, or null. */
    public DynamicObject loadSingle(Object pk, boolean all) {
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, getFormId());
    }

    public long getLong(DynamicObject row) {
        return row.getLong(name());
    }

    public String getString(DynamicObject row) {
        return row.getString(name());
    }

    public DynamicObject getDynamicObject(DynamicObject row) {
        return row.getDynamicObject(name());
    }

    public DynamicObjectCollection getDynamicObjectCollection(DynamicObject row) {
        return row.getDynamicObjectCollection(name());
    }
}
