/*
 * Drives the data model forms through DataModelRunSupport.run on examples/datamodel.json. Each
 * test opens one form with its plug-in, plays scripted options and events such as set:, op:,
 * click:, upload:, row:, f7: and confirm:, and then checks the messages shown, the data returned
 * to the caller and the records left in MemoryStore. Many tests first play a step the form
 * refuses, so the first message is the refusal, and then a corrected step whose effect is checked
 * in the store. The helpers read a form view's return data and the sorted column names of a
 * physical table.
 */
package kd.epm.epdm.formplugin.datamodel;

import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static kd.epm.epdm.formplugin.datamodel.DataModelRunSupport.messages;
import static kd.epm.epdm.formplugin.datamodel.DataModelRunSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.formplugin.dbe.DbeDebugPlugin;
import org.junit.Test;

/**
 * The forms of data models: their catalogs, tables (made, taken in), views, fields, references and presets.
 */
public class DataModelFormJobsTest {

    /**
     * The cast to FormView is needed because the return data is read from that class; a view of
     * any other type throws ClassCastException here.
     */
    private static Object returned(HostRunner runner) {
        return ((kd.bos.mvc.form.FormView) runner.getView()).getReturnData();
    }

    /**
     * Sorting makes the check independent of the order the helper reports columns in, so expected
     * lists are written in natural string order, for example fcode before fid.
     */
    private static List<String> columns(String table) {
        return DataModelServiceHelper.get().queryTableColumns(table).stream().sorted().collect(Collectors.toList());
    }

    @Test
    public void catalogFormBuildsANewModelSetAndRefusesATakenName() throws Exception {
        // The first save has no name and is refused, the second uses a name that already exists,
        // and the third succeeds; subList(0, 2) pins only those two refusals.
        HostRunner runner = run("epdm_dm_catalog", DataModelCataLogFormPlugin.class, "--param", "type=Module", "--param", "parent=9502",
                "op:save", "set:name=销售扩展", "op:save", "set:name=销售明细", "op:save");
        assertEquals(Arrays.asList("请填写模型集名称。", "模型集名称“销售扩展”已存在。"), messages(runner).subList(0, 2));
        // The stored long number of the new catalog ends in C followed by its new id, 100001.
        assertEquals("epm.sales.C100001", stored("iscx_catalog", 100001L, "long_number"));
        assertEquals("success", returned(runner));
    }

    @Test
    public void catalogFormEditsAModelSetUnderItsOwnName() throws Exception {
        // Opened in edit mode on catalog 9502, with the id passed in quotes. Only the remark is
        // set, and the asserts show the name stays unchanged both on the form and in the store.
        HostRunner runner = run("epdm_dm_catalog", DataModelCataLogFormPlugin.class, "--param", "catalogId=\"9502\"", "set:remark=销售类", "op:save");
        assertEquals("销售模型", String.valueOf(runner.getView().getModel().getValue("name")));
        assertEquals("销售模型", stored("iscx_catalog", 9502L, "name"));
        assertEquals("销售类", stored("iscx_catalog", 9502L, "remark"));
    }

    @Test
    public void ddlMakesTheTableOfEachModelAndListsTheModelsItCannot() throws Exception {
        // The first ok covers two models and reports t_dm_empty, which has no fields and cannot
        // become a table. The second ok runs only 9604, whose table t_dm_new is then built.
        HostRunner runner = run("epdm_dm_excuteddl", DataModelExcuteDDLPlugin.class, "--param", "datamodel=\"[9604,9605]\"", "op:ok", "set:datamodel=[9604]", "op:ok");
        assertEquals("执行DDL: 数据模型t_dm_empty：没有字段，不能建表。", messages(runner).get(0));
        assertEquals(Arrays.asList("fcode", "fid"), columns("t_dm_new"));
        assertEquals(true, stored("epdm_dm", 9604L, "tableexists"));
    }

    @Test
    public void reverseTakesInTablesAsModelsAndOverwritesAModelOnlyWhenConfirmed() throws Exception {
        // The first ok lists an existing table and a missing one, t_nope, and reports the failure.
        // The second ok, on the existing table alone, meets a prompt that a model with that code
        // exists; confirm:yes answers it so the model is overwritten.
        HostRunner runner = run("epdm_dm_reverse", DataModelReverseFormPlugin.class, "--param", "catalog=9502", "set:databaselink=1",
                "set:table=t_legacy_orders,t_nope", "op:ok", "set:table=t_legacy_orders", "op:ok", "confirm:yes");
        // The failure message numbers t_nope as 2, its position in the comma list, and ends with
        // two line breaks, both of which the equality pins.
        assertEquals("存在失败: 2.数据表t_nope不存在。\n\n", messages(runner).get(0));
        assertTrue(messages(runner).get(1).startsWith("当前模型集下已经存在编码为：t_legacy_orders的数据模型"));
        // The overwritten model is found by its number; its three fields and the three preset rows
        // keyed by its id show the table was taken in again after the confirmation.
        Map<String, Object> model = MemoryStore.select("epdm_dm", new QFilter("number", "=", "t_legacy_orders").toArray(), null).get(0);
        assertEquals(3, ((List<?>) model.get("fields")).size());
        assertEquals(3, MemoryStore.select("epdm_dm_preset", new QFilter("datamodel", "=", model.get("id")).toArray(), null).size());
    }

    @Test
    public void catalogF7OfTheReverseFormOpensTheCatalogTree() throws Exception {
        // The f7 opens the catalog tree selector, with the like-pattern epm% passed as a filter on
        // long numbers.
        HostRunner runner = run("epdm_dm_reverse", DataModelReverseFormPlugin.class, "f7:catalog");
        assertEquals("iscx_catalog_tree_select", runner.getView().getShownForms().get(0).getFormId());
        assertEquals("epm%", runner.getView().getShownForms().get(0).getCustomParam("long_number_filter"));
    }

    @Test
    public void viewFillsItsFieldsFromItsSqlAndSavesAsResourceAndModel() throws Exception {
        // The SQL selects two aliased columns; op:autofill derives the view's fields from it,
        // which is why the saved model, of type DataModel.Query, gets two preset rows.
        HostRunner runner = run("iscx_dataview_editor", DataModelViewPlugin.class, "set:number=v_dm_big", "set:name=大额视图", "set:catalog=9502",
                "set:sql_tag=select a.fnumber as 单号, a.famount as 金额 from t_dm_sales a", "op:autofill", "op:save");
        List<Map<String, Object>> models = MemoryStore.select("epdm_dm", new QFilter("number", "=", "v_dm_big").toArray(), null);
        assertEquals("DataModel.Query", models.get(0).get("type"));
        assertEquals(2, MemoryStore.select("epdm_dm_preset", new QFilter("datamodel", "=", models.get(0).get("id")).toArray(), null).size());
        // Opening resource 9602 as a copy and saving at once is refused with the message asking
        // for a resource code.
        runner = run("iscx_dataview_editor", DataModelViewPlugin.class, "--param", "id=9602", "--param", "is_copy=true", "op:save");
        assertEquals("请填写资源编码。", messages(runner).get(0));
    }

    @Test
    public void newViewReturnsTheIdItIsSavedUnder() throws Exception {
        // The return data is a map whose id is the saved resource's id, so the stored number can
        // be read back under it.
        HostRunner runner = run("iscx_dataview_editor", DataModelViewPlugin.class, "set:number=v_dm_big", "set:name=大额视图", "set:catalog=9502", "op:save");
        Object id = ((Map<?, ?>) returned(runner)).get("id");
        assertEquals("v_dm_big", stored("iscx_resource", (Long) id, "number"));
    }

    @Test
    public void resourceEditorUpdatesTheResourceAndItsModel() throws Exception {
        // label[1] edits the second entry row. The save returns saveSuccess=1 with the id, and the
        // stored fields list of the resource takes the new label as the name of its second item.
        HostRunner runner = run("iscx_dataentity_editor", EntityResourceEditorPlugin.class, "--param", "id=9606", "set:label[1]=组织名称", "op:save");
        assertEquals("{saveSuccess=1, id=9606}", returned(runner).toString());
        assertEquals("组织名称", ((List<Map<String, Object>>) stored("iscx_resource", 9606L, "fields")).get(1).get("name"));
    }

    @Test
    public void mainTableFormSavesANewModelAndRefusesAUsedNumber() throws Exception {
        // The first save uses the number t_dm_sales, which is taken, and is refused. The second,
        // with ORDERS, succeeds, and the table Orders is stored as t_orders.
        HostRunner runner = run("epdm_dm_table", DatamodelMainTableFromPlugin.class, "--param", "catalog=9502", "set:number=t_dm_sales", "set:name=订单",
                "set:table=Orders", "op:save", "set:number=ORDERS", "op:save");
        assertEquals("编码已存在。", messages(runner).get(0));
        Object id = ((Map<?, ?>) returned(runner)).get("id");
        assertEquals("t_orders", stored("epdm_dm", (Long) id, "table"));
        assertEquals(2, MemoryStore.select("epdm_dm_preset", new QFilter("datamodel", "=", id).toArray(), null).size());
    }

    @Test
    public void fieldImportAddsTheRowsOfTheSheetToItsSettingsPage() throws Exception {
        // The import dialog is opened under epdm_dm_table with oldFieldMap naming fbatchno as
        // present. The bad sheet repeats fbatchno in its first row and is refused; the good sheet
        // then adds its rows to the parent.
        HostRunner runner = run("epdm_datamodelfield_mport", DataModelFieldImportPlugin.class, "--parent", "epdm_dm_table", "--param", "oldFieldMap={'fbatchno':1}",
                "upload:attachmentpanelap=examples/datamodel-fields-bad.xlsx", "click:btnok", "upload:attachmentpanelap=examples/datamodel-fields.xlsx", "click:btnok");
        assertEquals("第1行：字段fbatchno已存在。", messages(runner).get(0));
        // The imported rows are read from the parent page's view through the session, not from the
        // dialog, because that is where the import writes them.
        List<DynamicObject> rows = SessionManager.getCurrent().getView("epdm_dm_table").getModel().getEntryEntity("fields");
        assertEquals("famount,fregion", rows.stream().map(row -> row.getString("field")).collect(Collectors.joining(",")));
    }

    @Test
    public void importMakesTheTablesOfTheMainModelsOfTheModelsImported() throws Exception {
        // --pk opens import record 9851 before the import button runs; the test then checks the
        // imported model's number and the columns of t_dm_new.
        run("epdm_dm_import", DataModelImportPlugin.class, "--pk", "9851", "op:btn_import");
        assertEquals("t_dm_imported", stored("epdm_dm", 9608L, "number"));
        assertEquals(Arrays.asList("fcode", "fid"), columns("t_dm_new"));
    }

    @Test
    public void dataQueryListsTheTableRowsAndReturnsTheCodePicked() throws Exception {
        // The fields param maps the code and name of a row to the columns fnumber and fname. The
        // first btnok has no row picked and is refused; after row 1 is picked the return holds
        // only its code.
        HostRunner runner = run("epdm_dm_dataquery", DataModelDataQueryPlugin.class, "--param", "table=t_dm_sales", "--param", "fields={'code':'fnumber','name':'fname'}",
                "--param", "dbRoute=epm", "--param", "datamodelId=9601", "click:btnok", "row:entryentity=1", "click:btnok");
        assertEquals("请选择一条数据。", messages(runner).get(0));
        assertEquals("{code=S002}", returned(runner).toString());
    }

    @Test
    public void refFormSavesTheEnumItemsAndRefusesADuplicateNumber() throws Exception {
        // Setting row 1's number to A duplicates another row and is refused; C is accepted, stored
        // in row 1, and the return carries the reference id as a Long.
        HostRunner runner = run("epdm_dm_ref", DataModelRefFormPlugin.class, "--param", "reftype=Enum", "--param", "refid=\"9801\"",
                "set:enumnumber[1]=A", "op:ok", "set:enumnumber[1]=C", "op:ok");
        assertEquals("编码不能重复。", messages(runner).get(0));
        assertEquals("C", ((List<Map<String, Object>>) stored("epdm_dm_ref_enum", 9801L, "entryentity")).get(1).get("enumnumber"));
        assertEquals(9801L, ((Map<?, ?>) returned(runner)).get("id"));
    }

    @Test
    public void presetFormNumbersANewDimensionAndRebuildsThePresetsAndTable() throws Exception {
        // Deleting row 0, an effective field, is refused. The new line row 2 with label dim then
        // becomes field fdim2, with one preset row, a column in t_epm_voucher, and no primary key
        // flag.
        HostRunner runner = run("epdm_dm_presetedit", DataModelPresetFromPlugin.class, "--param", "datamodel=1005", "row:line_list=0", "op:deleteentry_line",
                "op:newentry_line", "set:line_label[2]=dim", "set:line_content[2]=区域", "op:save");
        assertEquals("已生效字段不允许删除。", messages(runner).get(0));
        assertEquals(1, MemoryStore.select("epdm_dm_preset", new QFilter("field", "=", "fdim2").and("datamodel", "=", 1005L).toArray(), null).size());
        assertTrue(columns("t_epm_voucher").contains("fdim2"));
        // The stored fields are filtered to fid and fdim2 and shown as field=isprimarykey in
        // stored order, so a reordering of fields also fails this check.
        assertEquals("fid=true,fdim2=false", ((List<Map<String, Object>>) stored("epdm_dm", 1005L, "fields")).stream()
                .filter(f -> "fid".equals(f.get("field")) || "fdim2".equals(f.get("field"))).map(f -> f.get("field") + "=" + f.get("isprimarykey")).collect(Collectors.joining(",")));
    }

    @Test
    public void presetFormKeepsTheFirstItRowAddedToAModelWithoutItRows() throws Exception {
        // --data swaps in a data file where model 1005 has no IT rows; adding and saving one IT
        // row must leave exactly one IT preset.
        run("epdm_dm_presetedit", DataModelPresetFromPlugin.class, "--data", "src/test/resources/datamodel-voucher-noit.json", "--param", "datamodel=1005",
                "op:newentry_it", "set:it_label[0]=dim", "set:it_content[0]=渠道", "op:save");
        assertEquals(1, MemoryStore.select("epdm_dm_preset", new QFilter("type", "=", "IT").and("datamodel", "=", 1005L).toArray(), null).size());
    }

    @Test
    public void debugSubmitsTheJobTreeOfTheTask() throws Exception {
        // The first excutetask, before a task is set, is refused; with task 9911 set, it succeeds.
        // The result text is matched with its newlines and tabs, so a change in JSON formatting
        // breaks the check that J02 lists J01.
        HostRunner runner = run("epdm_dbe_debug", DbeDebugPlugin.class, "op:excutetask", "set:task=9911", "op:excutetask");
        assertEquals(Arrays.asList("没有可下发的任务。", "下发成功。"), messages(runner));
        assertTrue(((String) runner.getView().getModel().getValue("excuteresult")).contains("\"J02\":[\n\t\t\t\"J01\"\n\t\t]"));
    }
}
