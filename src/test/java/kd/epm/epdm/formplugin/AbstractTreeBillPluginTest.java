/*
 * Drives ValueTreeBillListPlugin on the epdm_valuetree list through HostRunner, with every test
 * starting from a fresh store loaded from the value tree example data. Events such as tree focus,
 * clicks, field sets, searches and confirmations are played as strings, one after another. The
 * tests then read back the bill list's number column, the view's messages, the forms it asked to
 * show, and rows in MemoryStore. Messages and shown forms pile up on the view across events, so
 * the indexes the assertions use depend on the order in which events were played.
 */
package kd.epm.epdm.formplugin;

import static kd.epm.epdm.formplugin.RunnerTestSupport.open;
import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.BillList;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.formplugin.valuetree.ValueTreeBillListPlugin;
import org.junit.Test;

/**
 * The category tree beside a bill list, run through ValueTreeBillListPlugin.
 */
public class AbstractTreeBillPluginTest {

    /**
     * Opens the list on a fresh store and cache, then plays the given events in order before
     * returning the runner, so a test can start from a focused node or a button that has already
     * been clicked.
     */
    private static HostRunner openList(String... events) throws Exception {
        HostRunner runner = open("--plugin", ValueTreeBillListPlugin.class.getName(), "--form", "epdm_valuetree", "--app", "epdm");
        for (String event : events) {
            runner.play(event);
        }
        return runner;
    }

    private static List<Object> shown(HostRunner runner) {
        // Maps each row of the billlistap control to its number value and keeps the list's row
        // order, which the equality checks rely on.
        return ((BillList) runner.getView().getControl("billlistap")).getRows().stream().map(row -> row.get("number")).collect(Collectors.toList());
    }

    @Test
    public void listFollowsTheFocusedCategoryWithOrWithoutItsSubtree() throws Exception {
        HostRunner runner = openList();
        // Right after opening, with no category node focused yet, the list is expected to be
        // empty.
        assertTrue("the root shows nothing", shown(runner).isEmpty());
        runner.play("tree:11");
        // Focusing node 11 with subtrees included shows VT01 and VT02, while turning isincludesub
        // off leaves only VT02, so the test expects VT01 to sit in a node below 11.
        assertEquals(java.util.Arrays.asList("VT01", "VT02"), shown(runner));
        runner.play("set:isincludesub=false");
        assertEquals(java.util.Collections.singletonList("VT02"), shown(runner));
        // The search is expected to show VT03, which appeared in neither of the earlier results.
        runner.play("search:运营");
        assertEquals(java.util.Collections.singletonList("VT03"), shown(runner));
    }

    @Test
    public void addAndEditOpenTheCategoryFormForTheFocusedNode() throws Exception {
        // Clicking add before any node is focused only adds a message, so the first shown form is
        // the one opened by the add after focusing 11.
        HostRunner runner = openList("click:catalog_add");
        assertEquals("请选择具体分类节点。", runner.getView().getMessages().get(0));
        runner.play("tree:11");
        runner.play("click:catalog_add");
        runner.play("click:catalog_modify");
        // Shown forms keep the order of the clicks: index 0 comes from add and index 1 from
        // modify.
        BillShowParameter add = (BillShowParameter) runner.getView().getShownForms().get(0);
        BillShowParameter edit = (BillShowParameter) runner.getView().getShownForms().get(1);
        assertEquals("epdm_valuetree_category", add.getFormId());
        // Add passes the focused node's id as the parent custom parameter, while modify opens node
        // 11 itself in EDIT status.
        assertEquals(11L, (long) add.getCustomParam("parent"));
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        assertEquals(11L, edit.getPkId());
    }

    @Test
    public void rootCannotBeEditedOrDeletedAndDeniedUsersAreStopped() throws Exception {
        // On node 10, modify and delete each add one message, in click order, and open nothing.
        HostRunner runner = openList("tree:10", "click:catalog_modify", "click:catalog_delete");
        assertEquals(java.util.Arrays.asList("根节点不能编辑。", "根节点不能删除。"), runner.getView().getMessages());
        // A perm_denied row loaded after opening blocks the next add; its message sits at index 2
        // because the two root messages are still in the view's list.
        MemoryStore.load("{\"perm_denied\": [{\"entity\": \"epdm_valuetree\", \"permitem\": \"4=9VGJB5WUSL\"}]}");
        runner.play("tree:11");
        runner.play("click:catalog_add");
        assertEquals("无“价值树分类”的“新增”权限，请联系管理员。", runner.getView().getMessages().get(2));
        // No category form has been shown, neither for the root clicks nor for the denied add.
        assertTrue(runner.getView().getShownForms().isEmpty());
    }

    @Test
    public void deletingACategoryMovesItsBillsToTheParentOnlyWhenConfirmed() throws Exception {
        // Declining the delete confirmation leaves bill 1 in category 13.
        HostRunner runner = openList("tree:13", "click:catalog_delete", "confirm:no");
        assertEquals(13L, stored("epdm_valuetree", 1, "category"));
        // After confirming, category 13 is gone, bill 1 is in category 11, and one operation log
        // row records the delete.
        runner.play("click:catalog_delete");
        runner.play("confirm:yes");
        assertNull(MemoryStore.find("epdm_valuetree_category", 13));
        assertEquals(11L, stored("epdm_valuetree", 1, "category"));
        assertEquals("删除分类", MemoryStore.select("bos_log_operation", null, null).get(0).get("opname"));
    }

    @Test
    public void aBillWithoutCategoryBasedataHasNoTree() throws Exception {
        // Opened on epdm_upgrade_noticeuser without playing any event, the plug-in's first message
        // is already the one about the category tree, so the check runs at open.
        HostRunner runner = open("--plugin", ValueTreeBillListPlugin.class.getName(), "--form", "epdm_upgrade_noticeuser");
        assertEquals("右表单据需要存在标识为category的基础资料分类树。", runner.getView().getMessages().get(0));
    }
}
