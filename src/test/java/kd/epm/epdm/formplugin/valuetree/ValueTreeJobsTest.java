/*
 * Drives the value tree category form, the list plugins and the add dialog through open with an
 * event script. It then checks model values, shown forms and the status, category, creator and
 * name stored in epdm_valuetree. In these tests status '1' is the value before deploy and after
 * cancel, and '2' is the value after deploy.
 */
package kd.epm.epdm.formplugin.valuetree;

import static kd.epm.epdm.formplugin.RunnerTestSupport.open;
import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostRunner;
import org.junit.Test;

/**
 * Value tree categories, the value tree list and the add dialog.
 */
public class ValueTreeJobsTest {

    /**
     * Both class names are joined with a comma and passed as one --plugin value, so the list form
     * runs them together.
     */
    private static final String LIST_PLUGINS = ValueTreeBillListPlugin.class.getName() + "," + ValueTreeListPlugin.class.getName();

    @Test
    public void newCategoryTakesTheNextCodeRuleNumberAndTheOpenersNode() throws Exception {
        // parent=11 becomes the parent field and the number CAT001 is filled in, yet the model is
        // not marked as changed.
        HostRunner runner = open("--plugin", ValueTreeCategoryPlugin.class.getName(), "--form", "epdm_valuetree_category", "--param", "parent=11");
        assertEquals("CAT001", runner.getView().getModel().getValue("number"));
        assertEquals(11L, runner.getView().getModel().getValue("parent"));
        assertFalse(runner.getView().getModel().getDataChanged());
    }

    @Test
    public void listAddsOpensDeploysAndRevokes() throws Exception {
        HostRunner runner = open("--plugin", LIST_PLUGINS, "--form", "epdm_valuetree", "--app", "epdm");
        runner.play("tree:11");
        // With tree node 11 picked, addnew passes 11 as the category. Closing the dialog with id 1
        // opens the editor in a new main tab labelled with the category name 利润.
        runner.play("op:addnew");
        FormShowParameter add = runner.getView().getShownForms().get(0);
        assertEquals("epdm_valuetree_addnew", add.getFormId());
        assertEquals(11L, (long) add.getCustomParam("category"));
        runner.play("closed:addnew={\"id\":1}");
        FormShowParameter editor = runner.getView().getShownForms().get(1);
        assertEquals(ShowType.MainNewTabPage, editor.getOpenStyle().getShowType());
        assertEquals("利润", editor.getCustomParam("label_category_name"));

        runner.play("select:1,3");
        // Deploys rows 1 and 3, then cancels row 3 alone. Tree 3 goes back to '1' while tree 1
        // stays at '2'.
        runner.play("op:deploy");
        assertEquals("2", stored("epdm_valuetree", 3, "status"));
        runner.play("select:3");
        runner.play("op:cancel");
        assertEquals("1", stored("epdm_valuetree", 3, "status"));
        assertEquals("2", stored("epdm_valuetree", 1, "status"));
        // The number link opens the last selected tree, 3, with its number VT03 as the label.
        runner.play("link:number");
        assertEquals("VT03", runner.getView().getShownForms().get(2).getCustomParam("label_number"));
    }

    @Test
    public void deployWithoutSelectionSaysSoAndChangesNothing() throws Exception {
        HostRunner runner = open("--plugin", LIST_PLUGINS, "--form", "epdm_valuetree");
        // With no row selected, deploy shows the "may have been deleted" message and tree 1 stays
        // at '1'.
        runner.play("op:deploy");
        assertEquals("所选数据可能已被删除，请重新选择。", runner.getView().getMessages().get(0));
        assertEquals("1", stored("epdm_valuetree", 1, "status"));
    }

    @Test
    public void addDialogSavesANewTreeOrRefusesATakenNumber() throws Exception {
        HostRunner runner = open("--plugin", ValueTreeAddNewPlugin.class.getName(), "--form", "epdm_valuetree_addnew", "--param", "category=12");
        // VT01 is taken, so the dialog stays open. VT09 with a name saves a tree with status '1',
        // category 12 from the param and creator 1, then returns its id and closes.
        runner.play("set:number=VT01");
        runner.play("op:btnok");
        assertEquals("编码VT01已存在。", runner.getView().getMessages().get(0));
        assertFalse(runner.getView().isClosed());
        runner.play("set:number=VT09");
        runner.play("set:name=新树");
        runner.play("op:btnok");
        long id = (Long) ((Map<?, ?>) runner.getView().getReturnData()).get("id");
        assertEquals("1", stored("epdm_valuetree", id, "status"));
        assertEquals(12L, stored("epdm_valuetree", id, "category"));
        assertEquals(1L, stored("epdm_valuetree", id, "creator"));
        assertTrue(runner.getView().isClosed());
    }

    @Test
    public void editDialogKeepsTheNumberAndStatus() throws Exception {
        HostRunner runner = open("--plugin", ValueTreeAddNewPlugin.class.getName(), "--form", "epdm_valuetree_addnew", "--param", "id=2");
        // Opened with id=2, the number field is disabled. Saving changes only the name: the status
        // stays '2' and the store still holds 3 trees.
        assertEquals(Boolean.FALSE, runner.getView().getEnabled("number"));
        runner.play("set:name=新名");
        runner.play("op:btnok");
        assertEquals("新名", stored("epdm_valuetree", 2, "name"));
        assertEquals("2", stored("epdm_valuetree", 2, "status"));
        assertEquals("no new tree", 3, MemoryStore.select("epdm_valuetree", null, null).size());
    }
}
