/*
 * Tree-list F7 selector: the tree shows catalogs under the EPM root, and setFilter limits
 * selectable rows to the focused catalog and its descendants. getDynamicTreeContext supplies the
 * tree query, and setFilter resolves the focus into a list of catalog ids.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;

public class DataModelMainF7TreeListF7Plugin extends AbstractTreeListF7Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Same catalog query as DataModelFormPlugin.initTree (root prefix on long number, ordered by
     * priority), without a focus id.
     */
    protected DynamicTreeContext getDynamicTreeContext() {
        QFilter qFilter = new QFilter("long_number", "like",
                EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        DynamicTreeContext context = new DynamicTreeContext("iscx_catalog");
        context.setSelectFields("id,number,name,parent,type,long_number");
        context.setOrderby("priority");
        context.setqFilters(qFilter.toArray());
        return context;
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        //只取当前模型集及其下级模型集
        String id = getFocusNodeId();
        QFilter qFilter = new QFilter("id", "=", D.l(id));
        // Looks up the focused catalog; when none is found the root long number is used, so the
        // whole root branch is offered.
        DynamicObject dy = QueryServiceHelper.queryOne("iscx_catalog", "id,number,long_number", new QFilter[]{qFilter});
        if (null != dy) {
            qFilter = new QFilter("long_number", "like", dy.get("long_number") + "%");
        } else {
            qFilter = new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        }
        // A second query expands the long-number prefix into the ids of every catalog in that
        // subtree.
        DynamicObjectCollection dys = QueryServiceHelper.query("iscx_catalog", "id,number,long_number", new QFilter[]{qFilter});
        List<Long> ids = new ArrayList<>(dys.size());

        for (DynamicObject obj : dys) {
            ids.add(obj.getLong("id"));
        }
        // Rows qualify when their catalog id is in the collected list.
        e.addCustomQFilter(new QFilter("catalog", "in", ids));
    }
}
