/*
 * Builds the data-model tree as a map from parent id to child nodes, with catalogs grouped under
 * their parent catalog and data models under their catalog. TreeBuilderUtils.recursionTree is then
 * applied to the map with this builder.
 */
package kd.epm.epdm.formplugin.dataperm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

import org.apache.commons.collections.CollectionUtils;

public class EpdmDataModelTreeBuilder extends SimpleDynamicTreeBuilder<TreeListF7Context> {

    /**
     * Context-free constructor; EpdmDataModelRightTreeF7Plugin creates one this way to pass to
     * recursionTree.
     */
    public EpdmDataModelTreeBuilder() {
    }

    public EpdmDataModelTreeBuilder(TreeListF7Context cxt) {
        super(cxt);
    }

    protected Map<String, List<TreeNode>> queryTreeNode() {
        Map<String, List<TreeNode>> map = new LinkedHashMap<>(16);

        // The inherited _cxt is cast through Object to the picker context to reach its entity ids.
        TreeListF7Context cxt = (TreeListF7Context) (Object) _cxt;
        String catalog = cxt.getBaseEntityId();
        String entityName = cxt.getBillFormId();
        String selectFieldsCl = "id, number, name, parent";
        // Catalogs are read with the common catalog filter and ordered by priority, so siblings
        // keep that order inside each list.
        DynamicObjectCollection catalogDys = QueryServiceHelper.query(catalog, selectFieldsCl, EpdmDataModelCacheHelper.getIscCategoryCommonQFilter().toArray(), "priority");
        // With no catalogs the empty map is returned and models are never queried.
        if (CollectionUtils.isEmpty(catalogDys)) {
            return map;
        }
        for (DynamicObject catalogDy : catalogDys) {
            TreeNode treeNode = new TreeNode(catalogDy.getString("parent"), catalogDy.getString("id"), catalogDy.getString("name"), catalogDy);
            map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
        }

        String selectFields = "id, number, name, catalog";
        // Models use the filters and sort order held by the context.
        DynamicObjectCollection entryDys = QueryServiceHelper.query(entityName, selectFields, ((DynamicTreeContext) (Object) _cxt).getqFilters(), ((DynamicTreeContext) (Object) _cxt).getOrderby());
        // With no models, the catalog-only map is still passed through recursionTree.
        if (CollectionUtils.isEmpty(entryDys)) {
            TreeBuilderUtils.recursionTree(map, this);
            return map;
        }
        for (DynamicObject entryDy : entryDys) {
            TreeNode treeNode = new TreeNode(entryDy.getString("catalog"), entryDy.getString("id"), entryDy.getString("name"), entryDy);
            map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
        }
        TreeBuilderUtils.recursionTree(map, this);
        return map;
    }

}
