package kd.epm.epdm.business.etl.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

/**
 * The web APIs ETL tasks read (isc_webapi {number, name, group}), by the data source that is their group
 * (isc_data_source).
 */
public class EtlWebApiHelper {

    /** The tree of web APIs under their data sources, under a root of the text that filters nothing. */
    public static void initWebApiTree(TreeView treeView, String rootText) {
        new AbstractTreeBuilder<Object>(null) {
            @Override
            protected TreeNode buildRoot() {
                TreeNode root = new TreeNode("", DataModelServiceHelper.TREE_ROOT_ID, rootText);
                Map<String, TreeNode> groups = new LinkedHashMap<>();
                for (DynamicObject group : QueryServiceHelper.query("isc_data_source", "id,name", null, "id")) {
                    TreeNode node = new TreeNode(DataModelServiceHelper.TREE_ROOT_ID, group.getString("id"), group.getString("name"));
                    groups.put(node.getId(), node);
                    root.addChild(node);
                }
                for (DynamicObject api : QueryServiceHelper.query("isc_webapi", "id,group,name", null, "id")) {
                    TreeNode parent = groups.getOrDefault(api.getString("group"), root);
                    parent.addChild(new TreeNode(parent.getId(), api.getString("id"), api.getString("name")));
                }
                return root;
            }

            @Override
            protected String getFocusTreeId() {
                return null;
            }
        }.buildTree(treeView);
    }
}
