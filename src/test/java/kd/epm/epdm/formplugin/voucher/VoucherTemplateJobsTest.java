/*
 * Drives the template base form, the template list with its category tree, and the collection task
 * and accounting dimension dialogs through RunnerTestSupport.play with examples/voucher.json as
 * data. The results are read from messages, shown forms, the returned data and rows in
 * MemoryStore.
 */
package kd.epm.epdm.formplugin.voucher;

import static kd.epm.epdm.formplugin.RunnerTestSupport.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostRunner;
import org.junit.Test;

/**
 * Voucher templates and their categories, the collection task and accounting dimension dialogs.
 */
public class VoucherTemplateJobsTest {

    private static final String DATA = "examples/voucher.json";

    /**
     * Both plug-ins run on the same list, joined by a comma into one argument.
     */
    private static final String LIST_PLUGINS = EPMDVoucherTreeBillListPlugin.class.getName() + "," + EPDMVoucherTemplateListPlugin.class.getName();

    @Test
    public void templateBaseNeedsANameThenReturnsItself() throws Exception {
        // The number VT002 is expected before any input; clicking OK without a name gives the name
        // message.
        HostRunner runner = play(DATA, EPDMVoucherTemplatePlugin.class.getName(), "epdm_vouchertemplatebase", "--param", "category=21", "click:btn_ok");
        assertEquals("VT002", runner.getView().getModel().getValue("number"));
        assertEquals("名称不能为空。", runner.getView().getMessages().get(0));
        runner.play("set:name=新模板");
        runner.play("click:btn_ok");
        // After a name is set, OK returns the template as a DynamicObject with a localised name.
        assertEquals("新模板", ((DynamicObject) runner.getView().getReturnData()).getLocaleString("name").getLocaleValue());
    }

    @Test
    public void templateListNeedsACategoryForANewTemplate() throws Exception {
        // The first new-add has no tree node and is refused; after node 21 is picked, the form
        // opens with category 21, and its return opens a second form carrying the name.
        HostRunner runner = play(DATA, LIST_PLUGINS, "epdm_vouchertemplate", "op:btn_newadd", "tree:21", "op:btn_newadd",
                "closed:newadd_back=obj:{'number':'VT009','name':'新模板','category':21}");
        assertEquals("请选择具体分类节点。", runner.getView().getMessages().get(0));
        assertEquals("epdm_vouchertemplatebase", runner.getView().getShownForms().get(0).getFormId());
        assertEquals(21L, (long) runner.getView().getShownForms().get(0).getCustomParam("category"));
        assertEquals("新模板", runner.getView().getShownForms().get(1).getCustomParam("name"));
    }

    @Test
    public void deletingACategoryDropsItsSubtreeAndMovesTemplatesUp() throws Exception {
        play(DATA, LIST_PLUGINS, "epdm_vouchertemplate", "tree:21", "click:catalog_delete", "confirm:yes");
        // Deleting category 21 removes its child category 22 and moves template 32 to category 20.
        assertNull(MemoryStore.find("epdm_vouchertemplatecategory", 22L));
        assertEquals(20L, ((Number) MemoryStore.find("epdm_vouchertemplate", 32L).get("category")).longValue());
    }

    @Test
    public void deletingACategoryWithoutSubcategoriesShownStillDropsItsSubtree() throws Exception {
        // The same result is expected when subcategories are hidden from the list.
        play(DATA, LIST_PLUGINS, "epdm_vouchertemplate", "tree:21", "set:isincludesub=false", "click:catalog_delete", "confirm:yes");
        assertNull(MemoryStore.find("epdm_vouchertemplatecategory", 22L));
        assertEquals(20L, ((Number) MemoryStore.find("epdm_vouchertemplate", 32L).get("category")).longValue());
    }

    @Test
    public void collectionConfigReturnsTheTaskWithItsParameters() throws Exception {
        HostRunner runner = play(DATA, EPMDCollectionConfigPlugin.class.getName(), "epdm_collectionconfig", "--param", "id=41", "click:btnok");
        Map<?, ?> data = (Map<?, ?>) runner.getView().getReturnData();
        // The returned map holds the task id as a Long and each parameter by its key.
        assertEquals(41L, data.get("id"));
        assertEquals("v", data.get("p1"));
    }

    @Test
    public void collectionConfigRefusesABlankParameter() throws Exception {
        HostRunner runner = play(DATA, EPMDCollectionConfigPlugin.class.getName(), "epdm_collectionconfig", "--param", "id=42", "click:btnok");
        // Task 42 has a blank p2, so OK shows the message and nothing is returned.
        assertEquals("p2：参数赋值不能为空。", runner.getView().getMessages().get(0));
        assertNull(runner.getView().getReturnData());
    }

    @Test
    public void accountingConfigReturnsTheDimensionsAndTheirSummary() throws Exception {
        // A second data file is added; dimensions dim1 and dim2 are chosen, and row 0 is passed as
        // a parameter.
        HostRunner runner = play(DATA, EPMDAccountingConfigPlugin.class.getName(), "epdm_accountingconfig", "--data", "src/test/resources/voucher-dim2.json",
                "--param", "dimselected=dim1,dim2", "--param", "dim1=A01", "--param", "dim2=R9", "--param", "userConfigFields=[]", "--param", "row=0", "click:btnok");
        Map<?, ?> data = (Map<?, ?>) runner.getView().getReturnData();
        assertEquals(Arrays.asList("A01", "R9"), Arrays.asList(data.get("dim1"), data.get("dim2")));
        // The summary joins each dimension's label and value with a colon, and the pairs with
        // commas, in the chosen order.
        assertEquals("项目:A01,区域:R9", data.get("accounting"));
        assertEquals(0L, data.get("row"));
    }
}
