/*
 * Checks the list and tree-list plug-ins of data models, model catalogs, resource types, web APIs
 * and data engine logs through the run helpers on examples/datamodel.json. runAs sets the
 * host.userId system property for a single run and clears it in a finally block, so the
 * permission-limited trees and F7 lists are checked as user 2 without affecting later tests. shown
 * reads the number column of the billlistap list, and messages reads the view's messages in order.
 */
package kd.epm.epdm.formplugin.datamodel;

import static kd.epm.epdm.formplugin.datamodel.DataModelRunSupport.messages;
import static kd.epm.epdm.formplugin.datamodel.DataModelRunSupport.run;
import static kd.epm.epdm.formplugin.datamodel.DataModelRunSupport.runAs;
import static kd.epm.epdm.formplugin.datamodel.DataModelRunSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostRunner;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epdm.formplugin.dbe.DbeLogListPlugin;
import kd.epm.epdm.formplugin.res.ResTypeSelectorFormPlugin;
import kd.epm.epdm.formplugin.webapi.WebApiListPlugin;
import org.junit.Test;

/**
 * The lists and selection lists of data models, their catalogs, resource types, web APIs and data engine logs.
 */
public class DataModelListJobsTest {

    @Test
    public void basedataControllerLimitsTheModelsOfAnF7ToThosePermitted() throws Exception {
        // As user 2, the f7 on datamodel opens a list whose third QFilter limits ids and catalogs
        // to 9503; its string form pins the nested condition.
        HostRunner runner = runAs(2, "epdm_dm_excuteddl", DataModelExcuteDDLPlugin.class, "f7:datamodel");
        ListShowParameter list = (ListShowParameter) runner.getView().getShownForms().get(0);
        assertEquals("id in [9503] [catalog in [9503]]", list.getListFilterParameter().getQFilters().get(2).toString());
    }

    @Test
    public void integrationListShowsOnlyTheCombinedModelsUnderTheCatalog() throws Exception {
        assertEquals(Collections.singletonList("c_dm_sales"), shown(run("epdm_dm", DataModelIntegrationFormPlugin.class, "tree:9502")));
    }

    @Test
    public void catalogF7ListsTheModelSetsUnderTheFocusedCatalog() throws Exception {
        assertEquals(Arrays.asList("sales", "sales_ext"), shown(run("iscx_catalog", DataModelCatalogTreeListF7Plugin.class, "tree:9502")));
    }

    @Test
    public void modelF7ListsTheModelsOfTheFocusedCatalogsSubtree() throws Exception {
        // Focusing 9503 lists the models of its subtree, and the expected order is the order the
        // list returns them in.
        assertEquals(Arrays.asList("c_dm_sales", "t_dm_new", "t_dm_empty"), shown(run("epdm_dm", DataModelMainF7TreeListF7Plugin.class, "tree:9503")));
    }

    @Test
    public void tableF7ShowsOnlyTheCatalogsAndModelsPermitted() throws Exception {
        HostRunner runner = runAs(2, "epdm_dm", DataModelF7TreeListF7Plugin.class, "tree:9502");
        TreeNode root = AbstractTreeBuilder.getRootWithCache((TreeView) runner.getView().getControl("treeviewap"));
        // As user 2, the children of node 9500 that remain are 9502 and 9503.
        assertEquals(Arrays.asList("9502", "9503"), AbstractTreeBuilder.getAllChildNodeIds(root.getTreeNode("9500"), false));
        assertEquals(Arrays.asList("c_dm_sales", "t_dm_new", "t_dm_empty"), shown(runner));
    }

    @Test
    public void modelSetIsDeletedOnlyWithoutModels() throws Exception {
        // Deleting 9503 is refused because it holds models. 9504 is deleted after confirmation,
        // and the focus then returns to 9500.
        HostRunner runner = run("epdm_dm", DataModelFormPlugin.class, "tree:9503", "op:btndel", "tree:9504", "op:btndel", "confirm:yes");
        assertEquals("模型集下存在数据数据模型，不能被删除。", messages(runner).get(0));
        assertNull(MemoryStore.find("iscx_catalog", 9504L));
        assertEquals("9500", ((TreeView) runner.getView().getControl("treeviewap")).getTreeState().getFocusNodeId());
    }

    @Test
    public void modelListDeletesAUserModelAfterConfirmationButNoPresetOneAndOpensADataTablesMainTableForm() throws Exception {
        // Deleting the preset model 1005 is refused, while deleting user model 9604 succeeds after
        // confirmation. Opening number 9601 by its link and by copy_model shows the main table
        // form twice, first with isCopy false and then true.
        HostRunner runner = run("epdm_dm", DataModelListPlugin.class, "select:1005", "op:delete", "select:9604", "op:delete", "confirm:yes",
                "select:9601", "link:number", "op:copy_model");
        assertEquals("预置数据模型不允许删除。", messages(runner).get(0));
        assertEquals("删除成功。", messages(runner).get(2));
        assertNull(MemoryStore.find("epdm_dm", 9604L));
        assertTrue(MemoryStore.find("epdm_dm", 1005L) != null);
        List<FormShowParameter> shown = runner.getView().getShownForms();
        assertEquals("epdm_dm_table {datamodel=9601, id=9601, isCopy=false}", opened(shown.get(shown.size() - 2)));
        assertEquals("epdm_dm_table {datamodel=9601, id=9601, isCopy=true}", opened(shown.get(shown.size() - 1)));
    }

    /**
     * Builds a fixed-order string of the form id and three custom params, so the check does not
     * depend on the iteration order of the params map; a missing param shows as null.
     */
    private static String opened(FormShowParameter form) {
        Map<String, Object> params = form.getCustomParams();
        return form.getFormId() + " {datamodel=" + params.get("datamodel") + ", id=" + params.get("id") + ", isCopy=" + params.get("isCopy") + "}";
    }

    @Test
    public void typeSelectorReturnsTheFormOfTheTypePicked() throws Exception {
        // next with nothing picked is refused. After DataModel.Query is picked, the return is the
        // editor form id of that type.
        HostRunner runner = run("epdm_dm_type_select", ResTypeSelectorFormPlugin.class, "--param", "group=DataModel", "op:next", "select:DataModel.Query", "op:next");
        assertEquals(Arrays.asList("DataModel.Table", "dataentity", "DataModel.Query"), shown(runner));
        assertEquals("请先选择一种类型。", messages(runner).get(0));
        assertEquals("iscx_dataview_editor", runner.getView().getReturnData());
    }

    @Test
    public void webApiListShowsTheAppsApisAndOpensANewOneInATab() throws Exception {
        HostRunner runner = run("isc_webapi", WebApiListPlugin.class, "op:new_epm");
        assertEquals(Collections.singletonList("API01"), shown(runner));
        assertEquals("epdm_apic_webapi", runner.getView().getShownForms().get(0).getFormId());
    }

    @Test
    public void dataEngineLogsShowTheirTaskAndJobNames() throws Exception {
        // Row 1 of the log list must show the task name and job name it resolves, joined here with
        // a space.
        Map<String, Object> row = ((BillList) run("epdm_dbe_log", DbeLogListPlugin.class).getView().getControl("billlistap")).getRows().get(1);
        assertEquals("收入计算 汇总", row.get("taskname") + " " + row.get("jobname"));
    }
}
