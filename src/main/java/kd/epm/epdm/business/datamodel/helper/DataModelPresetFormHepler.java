package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * What importing ETL tasks needs of the data models they name: their tables in the local database.
 */
public class DataModelPresetFormHepler {

    /** The tables of the data models (by id) are made, or given the columns they lack. */
    public static void initImportDataModel(Collection<Long> dataModelIds) {
        List<String> numbers = new ArrayList<>();
        QueryServiceHelper.query("epdm_dm", "number", new QFilter("id", "in", dataModelIds).toArray()).forEach(row -> numbers.add(row.getString("number")));
        if (!numbers.isEmpty()) {
            ResEditorUtil.buildResModel(selfLink(), numbers, null);
        }
    }

    /** The table of a preset data model (voucher, balance) is given the columns of the fields it lacks. */
    public static void updateTableModel(Long dataModelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epdm_dm", "number", new QFilter("id", "=", dataModelId).toArray());
        if (model != null) {
            ResEditorUtil.buildResModel(selfLink(), Collections.singletonList(model.getString("number")), null);
        }
    }

    private static DynamicObject selfLink() {
        return BusinessDataServiceHelper.loadSingle(EPDMConstant.getSelfLink(true), "isc_database_link");
    }
}
