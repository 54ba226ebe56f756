/*
 * Checks the data permission forms for data models, covering their catalog pickers, field
 * visibility and filter conditions, and the authorisation set and dimension F7s of the management
 * app. Most runs use the data model helper on examples/datamodel.json. Some instead join two
 * plug-ins on one form through RunnerTestSupport.play or swap the data with --data. One test
 * restarts a form with HostRunner.start to show that a saved setting is read back. column joins
 * one column of entryentity with commas in row order, and that is how the filled rows are checked.
 */
package kd.epm.epdm.formplugin.dataperm;

import static kd.epm.epdm.formplugin.datamodel.DataModelRunSupport.messages;
import static kd.epm.epdm.formplugin.datamodel.DataModelRunSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.formplugin.RunnerTestSupport;
import kd.epm.epdm.formplugin.dataperm.epml.EpmlAuthSetFormPlugin;
import kd.epm.epdm.formplugin.dataperm.epml.EpmlDataPermF7Plugin;
import org.junit.Test;

/**
 * Data permissions on data models (their catalogs, fields and conditions) and the authorisation of the
 * data management app's businesses.
 */
public class DataPermJobsTest {

    private static String column(HostRunner runner, String key) {
        return runner.getView().getModel().getEntryEntity("entryentity").stream().map(row -> row.getString(key)).collect(Collectors.joining(","));
    }

    @Test
    public void rightEntryListsTheCatalogsAndModelsOfTheNodeAndReturnsThePick() throws Exception {
        // The left and right tree plug-ins are passed as one comma-joined list. After tree node
        // 9503 is focused, btnok with no row picked is refused, and row 1 is returned as
        // entity:number.
        HostRunner runner = RunnerTestSupport.play("examples/datamodel.json", EpdmDataModelLeftTreeF7Plugin.class.getName() + ","
                + EpdmDataModelRightTreeF7Plugin.class.getName(), "epdm_datam_treeentry_f7", "tree:9503", "click:btnok", "row:entryentity=1", "click:btnok");
        assertEquals("sales_ext,c_dm_sales,t_dm_new,t_dm_empty", column(runner, "number"));
        assertEquals("请选择数据。", messages(runner).get(0));
        assertEquals("[epdm_datamodel:c_dm_sales]", ((FormView) runner.getView()).getReturnData().toString());
    }

    @Test
    public void modelSetsPickedMayNotBeAncestorAndDescendant() throws Exception {
        // Picking 9502 and 9503 together is refused because one contains the other. 9503 and 9504
        // are accepted and returned as name(entity) items.
        HostRunner runner = run("iscx_catalog", EpdmDataModelCatgorySelectedPlugin.class, "select:9502,9503", "click:btnok", "select:9503,9504", "click:btnok");
        assertEquals("数据模型集不允许同时选择上下级，“销售模型”和“销售扩展”是上下级模型集，请重新设置。", messages(runner).get(0));
        assertEquals("[销售扩展(iscx_catalog), 空模型集(iscx_catalog)]", ((FormView) runner.getView()).getReturnData().toString());
    }

    @Test
    public void modelPermissionHidesTheFieldsUncheckedAndRefusesAnUnknownConditionField() throws Exception {
        // The @ prefix reads a param value from the named file, and only the third row's
        // visibility is changed by an event.
        HostRunner runner = run("epdm_dataperm_datamodel", EpdmDataPermDataModelPlugin.class, "--param", "refModelId=9601",
                "--param", "refmodel_field_value=@examples/dataperm-fields.json", "--param", "filtergridValue=@examples/dataperm-filter.json",
                "set:field_visiableperm[2]=false", "click:btnok");
        assertEquals("true,false,false,true", runner.getView().getModel().getEntryEntity("bizmodelfieldentryentity").stream()
                .map(row -> row.getString("field_visiableperm")).collect(Collectors.joining(",")));
        // The returned JSON is compared as exact text, so a change in key order or spacing fails
        // the check.
        assertEquals("{\"96013\":\"fname\",\"96012\":\"fnumber\"}", ((Map<?, ?>) ((FormView) runner.getView()).getReturnData()).get("refmodel_field_value"));
        // A filter whose field, fregion, is not among the model's usable fields is refused on
        // btnok.
        runner = run("epdm_dataperm_datamodel", EpdmDataPermDataModelPlugin.class, "--param", "refModelId=9601", "--param", "filtergridValue=@examples/dataperm-filter-bad.json", "click:btnok");
        assertEquals("条件的字段fregion不可用。", messages(runner).get(0));
    }

    @Test
    public void rolePermissionFillsTheAnalysesPickedAndEmbedsTheFilterOfAModel() throws Exception {
        // Clicking the first dimension column opens a list filtered by security = 3. Closing it
        // with two ids fills AN01 and AN02 into their own rows.
        HostRunner runner = run("epdm_dataperm_f7", EpdmDataPermF7Plugin.class, "--param", "KEY_MODEL_ID=10", "--param", "leftEntity=epdm_analysis",
                "click:number_dim0", "closed:number_dim0=[99011,99012]");
        assertEquals("[security = 3]", ((kd.bos.list.ListShowParameter) runner.getView().getShownForms().get(0)).getListFilterParameter().getQFilters().toString());
        assertEquals("AN01,AN02", column(runner, "number_dim0"));
        // The argument array also serves HostRunner.start. copyOfRange from 4 drops --plugin, the
        // class, --form and the form id, which run supplies itself, and passes only the params.
        String[] model = {"--plugin", EpdmDataPermF7Plugin.class.getName(), "--form", "epdm_dataperm_f7", "--param", "KEY_MODEL_ID=10", "--param", "leftEntity=epdm_dm",
                "--param", "leftBizModelId=9601", "--param", "roleId=5"};
        runner = run("epdm_dataperm_f7", EpdmDataPermF7Plugin.class, Arrays.copyOfRange(model, 4, model.length));
        // The first shown form is an embedded page with one row per field of model 9601, four in
        // all.
        assertEquals(4, runner.getView().getView(runner.getView().getShownForms().get(0).getPageId()).getModel().getEntryEntity("bizmodelfieldentryentity").size());
        runner.play("set:field_visiableperm[2]=false");
        runner.play("click:btnsave");
        // A fresh start with the same arguments shows row 2 still unchecked, so the btnsave of the
        // earlier runner stored the setting.
        runner = HostRunner.start(model);
        assertEquals(false, runner.getView().getView(runner.getView().getShownForms().get(0).getPageId()).getModel().getValue("field_visiableperm", 2));
    }

    @Test
    public void aModelColumnOpensTheModelTreeFocusedOnItsMember() throws Exception {
        // With the replacement data, row 0's model member is set to 9603 before its column is
        // clicked. The contextparams of the opened form, passed to the tree F7, make it focus
        // 9603.
        HostRunner runner = run("epdm_dataperm_f7", EpdmDataPermF7Plugin.class, "--data", "src/test/resources/dataperm-modeltree.json",
                "--param", "KEY_MODEL_ID=8", "--param", "leftEntity=epdm_model_biz", "set:id_dim0[0]=9603", "click:number_dim0");
        Object context = runner.getView().getShownForms().get(0).getCustomParam("contextparams");
        runner = run("epdm_datam_treeentry_f7", EpdmDataModelLeftTreeF7Plugin.class, "--param", "contextparams=" + context);
        assertEquals("9603", ((TreeView) runner.getView().getControl("treeviewap")).getTreeState().getFocusNodeId());
    }

    @Test
    public void authSetOffersThePlanAndScenarioInTheRootModelAndGivesThePlanAnOrgColumn() throws Exception {
        // For model 1 the add-row picker's filter uses an in condition. Closing it with business
        // set 9995 adds the plan and org dimensions as rows.
        HostRunner runner = run("epml_authset", EpmlAuthSetFormPlugin.class, "--param", "KEY_MODEL_ID=1", "item:bar_addrow", "closed:bizset=[9995]");
        assertTrue(((String) runner.getView().getShownForms().get(0).getCustomParam("qf")).contains("\"cp\":\"in\""));
        assertEquals("组织架构方案,组织", column(runner, "dims"));
        // For model 9 the picker instead excludes the plan, scenario and entity entities with not
        // in.
        runner = run("epml_authset", EpmlAuthSetFormPlugin.class, "--param", "KEY_MODEL_ID=9", "item:bar_addrow");
        assertTrue(((String) runner.getView().getShownForms().get(0).getCustomParam("qf")).contains("\"not in\",\"value\":[\"epml_effarc_plan\",\"epml_checkscenario\",\"epml_entity\"]"));
    }

    @Test
    public void orgColumnNeedsAPlanAndTakesTheMembersPickedInItsSystem() throws Exception {
        // Clicking the org column before a plan is picked is refused. The plans 99029 and 99021
        // are then picked in turn, and the org callback fills A01 into the org column.
        HostRunner runner = run("epml_dataperm_f7", EpmlDataPermF7Plugin.class, "--param", "leftBizModelId=1", "--param", "leftEntity=epml_effarc_plan",
                "click:number_dim1", "click:number_dim0", "closed:number_dim0=[99029]", "click:number_dim1",
                "click:number_dim0", "closed:number_dim0=[99021]", "click:number_dim1",
                "closed:dimclosecallback={'entityNumber':'epml_entity','key_values':[{'id':'601','number':'A01','name':'华东公司','scope':1}]}");
        assertEquals("请先选架构方案。", messages(runner).get(0));
        // The third shown form carries 99031 as its model param.
        assertEquals(99031L, (Object) runner.getView().getShownForms().get(2).getCustomParam("model"));
        assertEquals("A01", column(runner, "number_dim1"));
    }

    @Test
    public void orgColumnTakesEachMemberPickedInARowOfTheSamePlan() throws Exception {
        // One plan row and a callback with two orgs give two rows, each with the plan P01 and one
        // of the orgs.
        HostRunner runner = run("epml_dataperm_f7", EpmlDataPermF7Plugin.class, "--param", "leftBizModelId=1", "--param", "leftEntity=epml_effarc_plan",
                "click:number_dim0", "closed:number_dim0=[99021]", "click:number_dim1",
                "closed:dimclosecallback={'entityNumber':'epml_entity','key_values':[{'id':'601','number':'A01','name':'华东公司','scope':1},{'id':'602','number':'A02','name':'华南公司','scope':1}]}");
        assertEquals("P01,P01", column(runner, "number_dim0"));
        assertEquals("A01,A02", column(runner, "number_dim1"));
    }
}
