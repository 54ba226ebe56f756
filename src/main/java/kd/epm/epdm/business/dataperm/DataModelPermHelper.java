package kd.epm.epdm.business.dataperm;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;

/**
 * The data models a user may use, by the data permissions on epdm_dm (epdm_bizdataperm {user, entity: epdm_dm,
 * ids}: ids of data models, or of model sets, iscx_catalog, which grant the models of their catalogs and of
 * the catalogs under them; a user without such rows may use every model), and the fields of a data model the
 * user may see (epdm_dataperm: a field of a rule without values is hidden).
 */
public class DataModelPermHelper {

    private static final String ENTITY = "epdm_dm";

    /** Drops from the fields ({field, ...}) those the user may not see. */
    public static void filterFields(long dataModelId, List<?> fields) {
        Set<String> hidden = BillListServicePermHelper.noPermFields(dataModelId);
        fields.removeIf(field -> hidden.contains(String.valueOf(((Map<?, ?>) field).get("field"))));
    }

    /**
     * The data models the user may use, those of the granted model sets only among the given catalogs (null:
     * any); null when the user may use every model.
     */
    public static QFilter getDataModelListPermQFilter(Collection<Long> catalogIds) {
        Collection<Long> granted = granted();
        if (granted == null) {
            return null;
        }
        Set<Long> catalogs = grantedCatalogs(granted);
        if (catalogIds != null) {
            catalogs.retainAll(catalogIds);
        }
        return new QFilter("id", "in", granted).or(new QFilter("catalog", "in", catalogs));
    }

    /** The context of the tree of catalogs the user may use: those of the granted models and model sets, and those under the sets. */
    public static BizTreeListPermContext getDataModelTreePermContext(DataPermTypeEnum permType, DynamicTreeContext treeContext) {
        BizTreeListPermContext context = new EpdmBizTreeListPermContext(treeContext.getEntityName(), permType);
        context.setDynamicTreeContext(treeContext);
        context.setHandler(permContext -> {
            Collection<Long> granted = granted();
            if (granted == null) {
                return null;
            }
            Set<Long> catalogs = grantedCatalogs(granted);
            QueryServiceHelper.query(ENTITY, "catalog", new QFilter("id", "in", granted).toArray()).forEach(model -> catalogs.add(model.getLong("catalog")));
            return catalogs;
        });
        return context;
    }

    /** The ids granted the user on data models, or null when every model. */
    private static Collection<Long> granted() {
        BizTreeListPermContext context = new EpdmBizTreeListPermContext(ENTITY, DataPermTypeEnum.READ_WRITE);
        return new EpdmBizDataPermHandler().getBizRecords(context);
    }

    /** The granted model sets and the catalogs under them. */
    private static Set<Long> grantedCatalogs(Collection<Long> granted) {
        Map<Long, Long> parents = new HashMap<>(16);
        QueryServiceHelper.query("iscx_catalog", "id,parent", null).forEach(row -> parents.put(row.getLong("id"), row.getLong("parent")));
        Set<Long> catalogs = new LinkedHashSet<>();
        for (Long catalog : parents.keySet()) {
            int depth = 0;
            for (Long up = catalog; up != null && up != 0L && depth++ <= parents.size(); up = parents.get(up)) {
                if (granted.contains(up)) {
                    catalogs.add(catalog);
                    break;
                }
            }
        }
        return catalogs;
    }
}
