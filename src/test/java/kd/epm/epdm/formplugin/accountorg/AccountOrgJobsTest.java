/*
 * Covers the account org tree list, run by AccountOrgTreeBillPlugin and AccountOrgListPlugin
 * together, and the AccountOrgEditPlugin form, each on a store loaded from
 * examples/accountorg.json. Tests play tree, selection, operation and close-callback events. They
 * then read stored fields such as sequence, parent, level and isleaf, the cached tree built by
 * AbstractTreeBuilder, the shown forms and the operation log rows. Each openOn call clears the
 * store, so a test that reopens the form starts again from the file's data and not from its own
 * earlier saves.
 */
package kd.epm.epdm.formplugin.accountorg;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;
import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostRunner;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import org.junit.Test;

/**
 * The account org tree list, its list plug-in and the org edit form.
 */
public class AccountOrgJobsTest {

    private static final String DATA = "examples/accountorg.json";

    /**
     * Both plug-ins go in one comma-joined --plugin value, so the tree and list handlers run on
     * the same view.
     */
    private static HostRunner openTreeList() throws Exception {
        return openOn(DATA, "--plugin", AccountOrgTreeBillPlugin.class.getName() + "," + AccountOrgListPlugin.class.getName(),
                "--form", "epml_accountorg", "--app", "epdm");
    }

    /**
     * Child ids in the order the tree node holds them, used to check how a move reorders siblings.
     */
    private static List<String> childIds(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    public void movingUpSwapsSiblingSequencesAndTheFirstSiblingStays() throws Exception {
        HostRunner runner = openTreeList();
        // Moving org 5 up under parent 2 swaps its sequence with org 4's, giving 1 and 2, keeps
        // focus on 5, and the cached tree then lists 5 before 4.
        runner.play("tree:5");
        runner.play("op:btn_up");
        assertEquals(1, ((Number) stored("epml_accountorg", 5, "sequence")).intValue());
        assertEquals(2, ((Number) stored("epml_accountorg", 4, "sequence")).intValue());
        assertEquals("5", ((TreeView) runner.getView().getControl("treeviewap")).getTreeState().getFocusNodeId());
        assertEquals(Arrays.asList("5", "4"), childIds(AbstractTreeBuilder.getRootWithCache(runner.getView().getControl("treeviewap")).getTreeNode("2")));
        // A second move up finds 5 already first and only adds a message, at index 0 because the
        // first move produced none.
        runner.play("op:btn_up");
        assertEquals("该组织已是当前父节点的最顶层，不能上移。", runner.getView().getMessages().get(0));
    }

    @Test
    public void listDeletesMarkLeavesOpensDetailsAndStartsCollections() throws Exception {
        HostRunner runner = openTreeList();
        // Deleting org 6, selected while node 3 is focused, is expected to leave org 3 marked as a
        // leaf.
        runner.play("tree:3");
        runner.play("select:6");
        runner.play("op:delete");
        assertEquals(true, stored("epml_accountorg", 3, "isleaf"));
        runner.play("select:4");
        // A link on the number column of selected row 4 opens that org's bill by its primary key.
        runner.play("link:number");
        assertEquals(4L, ((kd.bos.bill.BillShowParameter) runner.getView().getShownForms().get(0)).getPkId());

        // The preset collection callback carries task 11 and a date; the test expects
        // running-status rows for tasks 11 and 12, the first with only the date as params, and two
        // operation log rows.
        runner.play("op:btn_collection_preset");
        runner.play("closed:btn_collection_preset={\"id\":11,\"date\":\"2026-12\"}");
        List<Map<String, Object>> runs = MemoryStore.select("epdm_etl_running_status", null, null);
        assertEquals(Arrays.asList(11L, 12L), runs.stream().map(run -> run.get("task")).collect(Collectors.toList()));
        assertEquals("{\"date\":\"2026-12\"}", runs.get(0).get("params"));
        assertEquals(2, MemoryStore.select("bos_log_operation", null, null).size());
        // A callback naming task 99 gives a third message that contains the not-found text.
        runner.play("op:btn_collection");
        runner.play("closed:btn_collection={\"id\":99}");
        assertTrue(runner.getView().getMessages().get(2).contains("任务不存在"));
    }

    @Test
    public void editPicksCurrencyLimitsParentAndMovesTheOrgOnSave() throws Exception {
        HostRunner runner = openOn(DATA, "--plugin", AccountOrgEditPlugin.class.getName(), "--form", "epml_accountorg", "--pk", "5", "--app", "epdm");
        // basecurrencyshow holds the display name and basecurrency the code; choosing currency 20
        // in the callback sets the code to CNY.
        assertEquals("美元", runner.getView().getModel().getValue("basecurrencyshow"));
        runner.play("click:basecurrencyshow");
        runner.play("closed:basecurrencyshow=[20]");
        assertEquals("CNY", runner.getView().getModel().getValue("basecurrency"));
        runner.play("f7:parent");
        // The parent picker is filtered with id not in [5], so org 5 cannot be picked as its own
        // parent.
        assertEquals("[id not in [5]]", ((ListShowParameter) runner.getView().getShownForms().get(1)).getListFilterParameter().getQFilters().toString());
        runner.play("set:parent=3");
        runner.play("op:save");
        // After re-parenting 5 under 3 and saving, the store holds parent 3 and sequence 2, and
        // the log text names the old and new parent numbers.
        assertEquals(3L, stored("epml_accountorg", 5, "parent"));
        assertEquals(2, ((Number) stored("epml_accountorg", 5, "sequence")).intValue());
        assertEquals("编号A0102，上级组织由“A01”修改为“A02”。", MemoryStore.select("bos_log_operation", null, null).get(0).get("opdescription"));
        // 华东 moved under 华南: one level below it, its child 上海 following
        runner = openOn(DATA, "--plugin", AccountOrgEditPlugin.class.getName(), "--form", "epml_accountorg", "--pk", "2", "--app", "epdm");
        // Reopening clears the store, so this move starts from the file's data and not from the
        // earlier save.
        runner.play("set:parent=3");
        runner.play("op:save");
        assertEquals(2, stored("epml_accountorg", 2, "level"));
        assertEquals(3, stored("epml_accountorg", 4, "level"));
        // a new org under 上海: a leaf one level below it
        runner = openOn(DATA, "--plugin", AccountOrgEditPlugin.class.getName(), "--form", "epml_accountorg", "--status", "ADDNEW", "--app", "epdm");
        // The events run in array order, so number, name and parent are all set before the save.
        for (String event : new String[]{"set:number=A010101", "set:name=浦东", "set:parent=4", "op:save"}) {
            runner.play(event);
        }
        // Leaf flag and level are read from the form's model after saving, not from the store.
        assertEquals(true, runner.getView().getModel().getValue("isleaf"));
        assertEquals(3, runner.getView().getModel().getValue("level"));
    }

    @Test
    public void editSavesTheRootOrgWhichHasNoParent() throws Exception {
        // Org 1 is opened by pk; the test expects a name change on it to be saved.
        HostRunner runner = openOn(DATA, "--plugin", AccountOrgEditPlugin.class.getName(), "--form", "epml_accountorg", "--pk", "1", "--app", "epdm");
        runner.play("set:name=全部");
        runner.play("op:save");
        assertEquals("全部", stored("epml_accountorg", 1, "name"));
    }
}
