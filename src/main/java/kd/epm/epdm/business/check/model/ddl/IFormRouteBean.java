package kd.epm.epdm.business.check.model.ddl;

/**
 * Where one model of a scenario is stored: the form (entity) its rows go through, its table, and the data
 * model (and integration data model) it is registered as.
 */
public interface IFormRouteBean {

    String getFormNum();

    String getTable();

    long getDataModelId();

    long getIscDataModelId();

    /** Whether the rows are stored through the ORM ("orm") or only in the table ("db"). */
    String getDbType();
}
