package kd.epm.epdm.business.check.model.ddl;

import java.io.Serializable;

/**
 * A route of a scenario model, a row of epml_checkroute {scene, modeltype, formnum, table, datamodel,
 * iscdatamodel, dbtype}; a model without a route has an empty one.
 */
public class FormRouteBean implements IFormRouteBean, Serializable {

    private static final long serialVersionUID = 1L;

    private final String formNum;

    private final String table;

    private final long dataModelId;

    private final long iscDataModelId;

    private final String dbType;

    public FormRouteBean(String formNum, String table, long dataModelId, long iscDataModelId, String dbType) {
        this.formNum = formNum;
        this.table = table;
        this.dataModelId = dataModelId;
        this.iscDataModelId = iscDataModelId;
        this.dbType = dbType;
    }

    @Override
    public String getFormNum() {
        return formNum;
    }

    @Override
    public String getTable() {
        return table;
    }

    @Override
    public long getDataModelId() {
        return dataModelId;
    }

    @Override
    public long getIscDataModelId() {
        return iscDataModelId;
    }

    @Override
    public String getDbType() {
        return dbType;
    }
}
