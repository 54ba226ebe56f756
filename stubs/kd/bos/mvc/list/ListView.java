// Stand-in for the host platform's list view (kd.bos): the page of a list, which a plug-in can refresh. A
// list of grouped basedata (its entity's "group" a basedata field) shows the groups in its left tree
// "treeview" (a root, a node per group the tree's filters take); a group clicked filters the list to it,
// and a new row is made in the group focused.
package kd.bos.mvc.list;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ListView extends FormView {

    private static final String GROUP_TREE = "treeview";

    public ListView(FormShowParameter showParameter) {
        super(showParameter);
    }

    /** The rows selected in the list are no longer. */
    public void clearSelection() {
        ((BillList) getControl(BillList.KEY)).clearSelection();
    }

    /** The lists load again once the request ends. */
    public void refresh() {
        getControls().values().stream().filter(BillList.class::isInstance).forEach(list -> ((BillList) list).refresh());
    }

    /** The entity of the groups of the list's rows, or null when they have none. */
    private String groupEntity() {
        Object group = ((BillList) getControl(BillList.KEY)).getEntityType().getProperty("group");
        return group instanceof BasedataProp ? ((BasedataProp) group).getBaseEntityId() : null;
    }

    /** Shows the group tree of a list of grouped basedata, its root focused. */
    public void showGroupTree() {
        String groups = groupEntity();
        if (groups == null) {
            return;
        }
        TreeNode root = new TreeNode("", "root", MetadataServiceHelper.section("entities").getJSONObject(groups).getString("name"));
        QFilter[] filters = ((ListShowParameter) getFormShowParameter()).getTreeFilterParameter().getQFilters().toArray(new QFilter[0]);
        for (Map<String, Object> group : MemoryStore.select(groups, filters, "number")) {
            root.addChild(new TreeNode(root.getId(), String.valueOf(group.get("id")), (String) group.get("name")));
        }
        TreeView tree = getControl(GROUP_TREE);
        tree.addNode(root);
        tree.focusNode(root);
    }

    /** The list listens to its group tree (each request): a group clicked filters the rows to it, the root to all. */
    public void listenToGroupTree() {
        if (groupEntity() == null) {
            return;
        }
        ((TreeView) getControl(GROUP_TREE)).addTreeNodeClickListener(new kd.bos.form.control.events.TreeNodeClickListener() {
            @Override
            public void treeNodeClick(kd.bos.form.control.events.TreeNodeEvent event) {
                Object node = event.getNodeId();
                ((BillList) getControl(BillList.KEY)).filterBy(GROUP_TREE, "root".equals(node) ? null : new QFilter("group", "=", MemoryStore.idOf(node)));
            }
        });
    }

    /** A new row of the list's entity opens in its page (of the group focused in the group tree). */
    public void addNew() {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(((BillList) getControl(BillList.KEY)).getEntityId());
        bill.setStatus(OperationStatus.ADDNEW);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String focused = groupEntity() == null ? null : ((TreeView) getControl(GROUP_TREE)).getTreeState().getFocusNodeId();
        if (focused != null && !"root".equals(focused)) {
            bill.setCustomParam("group", MemoryStore.idOf(focused));
        }
        showForm(bill);
    }
}
