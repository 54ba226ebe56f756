/*
 * Fills the right-hand entry list of the data-model picker for one node chosen in the left tree,
 * in single-select mode. initEntryData gathers the node's id and the ids under it. queryData reads
 * the matching catalogs and data models, groups them by parent id, and flattens them in tree order
 * through addDysSorted and recursionAddDys. addRow then writes each object into one row of
 * "entryentity". The tree context is read lazily into _ctx by getCtx.
 */
package kd.epm.epdm.formplugin.dataperm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.permission.bean.PermMemberF7SelectVO;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.treelist.AbstractRightEntryF7Plugin;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据模型
 */
public class EpdmDataModelRightTreeF7Plugin extends AbstractRightEntryF7Plugin<PermMemberF7SelectVO> {

    /**
     * Cached picker context; set on the first getCtx call and read directly by getEntryName.
     */
    private TreeListF7Context _ctx;

    protected String getOrderBy() {
        return "modifytime";
    }

    protected String getEntryName() {
        return _ctx.getBillFormId();
    }

    protected String getGroupField() {
        return "model";
    }

    protected void initEntryData(String nodeId) {
        TreeView tv = (TreeView)getView().getControl("treeviewap");
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tv);
        // Returns with no rows when the tree is not cached or holds no node with nodeId.
        if(root == null) return;
        TreeNode treeNode = root.getTreeNode(nodeId);
        if(treeNode == null) return;
        Set<Object> ids = new HashSet<>(10);
        ids.add(IDUtils.toLong(treeNode.getId()));
        // The chosen node's own id goes in with those of the nodes iterate reaches, as longs, so
        // they compare with the Long ids read back from the queries.
        treeNode.iterate(100, e -> ids.add(IDUtils.toLong(e.getId())));
        Collection<DynamicObject> dys = queryData(ids);
        if(CollectionUtils.isNotEmpty(dys)) {
            // All rows are created first and then filled by index, so row i holds the i-th object
            // in the returned order.
            getModel().batchCreateNewEntryRow("entryentity", dys.size());
            int rowindex = 0;
            for(DynamicObject dy : dys) {
                addRow(dy, rowindex);
                rowindex += 1;
            }
        }
    }

    protected boolean isMultiSelect() {
        return false;
    }


    @Override
    protected PermMemberF7SelectVO newF7SelectVO(DynamicObject dy) {
        // Objects with an empty catalogname are tagged with the catalog entity id, the others with
        // the data-model form id.
        return new PermMemberF7SelectVO(dy.getLong("id")
                , dy.getString("number")
                , dy.getString("name")
                , StringUtils.isEmpty(dy.getString("catalogname")) ? getCtx().getBaseEntityId() : getCtx().getBillFormId() );
    }


    public TreeListF7Context getCtx() {
        // Built once from the view on first use, then reused.
        if(_ctx == null) {
            _ctx = EpdmDataModelLeftTreeF7Plugin.getCtx(getView());
        }
        return _ctx;
    }

    private Collection<DynamicObject> queryData(Collection<Object> ids) {
        // key 为父节点 id
        Map<String, List<TreeNode>> map = new LinkedHashMap<>(16);

        String catalog = getCtx().getBaseEntityId();
        String entityName = getCtx().getBillFormId();
        String fields = "id, name, number";
        DynamicObjectCollection catalogDys = QueryServiceHelper.query(catalog, fields + ",parent", EpdmDataModelCacheHelper.getIscCategoryCommonQFilter().toArray(), "modifytime");

        // Every catalog passing the common filter is read, ordered by modifytime, but only those
        // among ids go into the tree map. The full list is kept for naming models below.
        List<DynamicObject> effCatalogDys = catalogDys.stream().filter(x -> ids.contains(x.getLong("id"))).collect(Collectors.toList());
        for(DynamicObject catalogDy : effCatalogDys) {
            TreeNode treeNode = new TreeNode(catalogDy.getString("parent"), catalogDy.getString("id"), catalogDy.getString("name"), catalogDy);
            map.computeIfAbsent(treeNode.getParentid(), k-> new ArrayList<>()).add(treeNode);
        }

        // A model is loaded when its catalog or its own id is among ids.
        QFilter qFilter = new QFilter("catalog", "in", ids).or("id", "in", ids);
        List<DynamicObject> dys = new ArrayList<>(32);
        DynamicObject[] entityDys = BusinessDataServiceHelper.load(entityName, fields + ",catalog, catalogname", qFilter.toArray(), "modifytime");
        // With no models the result holds only catalogs.
        if (entityDys == null || entityDys.length == 0) {
            addDysSorted(map, dys);
            // Entries numbered "root" are dropped from the flat list, here and in the branch
            // below.
            dys = dys.stream().filter(x->!"root".equals(x.getString("number"))).collect(Collectors.toList());
            return dys;
        }

        // Lookup from catalog id to catalog over every queried catalog; on duplicate ids the first
        // one wins.
        Map<Long, DynamicObject> id2CatalogDys = catalogDys.stream()
                .collect(Collectors.toMap(x-> x.getLong("id"), y -> y, (v1, v2) -> v1));
        for(DynamicObject entryDy : entityDys) {
            DynamicObject catalogDy = id2CatalogDys.get(entryDy.getLong("catalog"));
            if (catalogDy != null) {
                // Models whose catalog is not among the queried catalogs keep the catalogname they
                // were loaded with.
                entryDy.set("catalogname", catalogDy.getString("name"));
            }
            TreeNode treeNode = new TreeNode(entryDy.getString("catalog"), entryDy.getString("id"), entryDy.getString("name"), entryDy);
            map.computeIfAbsent(treeNode.getParentid(), k-> new ArrayList<>()).add(treeNode);
        }

        addDysSorted(map, dys);
        dys = dys.stream().filter(x->!"root".equals(x.getString("number"))).collect(Collectors.toList());
        return dys;
    }

    private void addDysSorted(Map<String, List<TreeNode>> map, List<DynamicObject> dys) {
        // Hands the map to TreeBuilderUtils.recursionTree with a context-free builder, then walks
        // each group in the map's insertion order.
        TreeBuilderUtils.recursionTree(map, new EpdmDataModelTreeBuilder());
        Iterator<Map.Entry<String, List<TreeNode>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<TreeNode>> next = iterator.next();
            List<TreeNode> treeNodes = next.getValue();
            recursionAddDys(treeNodes, dys);
        }
    }

    private void recursionAddDys(List<TreeNode> treeNodes, List<DynamicObject> dys) {
        if (CollectionUtils.isNotEmpty(treeNodes)) {
            for (TreeNode treeNode : treeNodes) {
                // Each node's data is added before its children, giving depth-first pre-order; a
                // null or empty children list ends the descent.
                dys.add((DynamicObject) treeNode.getData());
                recursionAddDys(treeNode.getChildren(), dys);
            }
        }
    }

    protected void addRow(DynamicObject dy, int rowindex) {
        getModel().setValue("id", dy.getLong("id"), rowindex);
        getModel().setValue("number", dy.getString("number"), rowindex);
        getModel().setValue("name", dy.getString("name"), rowindex);
        // Only loaded models carry a catalogname property; catalog rows from the query lack it and
        // leave that cell unset.
        if(dy.getDynamicObjectType().getProperties().containsKey("catalogname"))
            getModel().setValue("catalogname", dy.getString("catalogname"), rowindex);
    }
}
