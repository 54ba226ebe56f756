/*
 * Exercises the member mapping pages on the examples/di.json fixture: the mapping editor, the
 * category tree and list, version history and compare, source range edit and list, and the Excel
 * import dialogs. Most tests go through open, which hands the options and events to
 * RunnerTestSupport.play, and then inspect the view's messages, the last form it showed, or
 * records read back from MemoryStore. Two tests reopen a saved mapping with HostRunner.start and
 * no data file argument, finding it by the id that the earlier play in the same test saved.
 */
package kd.epm.epdm.formplugin.di;

import static kd.epm.epdm.formplugin.RunnerTestSupport.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.formplugin.di.membermap.DIMemberImportStartPlugin;
import kd.epm.epdm.formplugin.di.membermap.DIMemberMapComparePlugin;
import kd.epm.epdm.formplugin.di.membermap.DIMemberMapHisListPlugin;
import kd.epm.epdm.formplugin.di.membermap.DIMemberMapListPlugin;
import kd.epm.epdm.formplugin.di.membermap.DIMemberMapTreeBillPlugin;
import kd.epm.epdm.formplugin.di.membermap.DIMemberMapTypeEditPlugin;
import kd.epm.epdm.formplugin.di.membermap.DIMemberMappingEditPlugin;
import kd.epm.epdm.formplugin.di.membermap.DIMembMapImpDetailPlugin;
import kd.epm.epdm.formplugin.di.membermap.DIMembMapImpTipsPlugin;
import kd.epm.epdm.formplugin.di.membermap.DISrcRangeEditPlugin;
import kd.epm.epdm.formplugin.di.membermap.DISrcRangeListPlugin;
import kd.bos.list.BillList;
import org.junit.Test;

/**
 * The member mapping pages around the sheet on examples/di.json: categories, lists, history, compare,
 * source ranges and the Excel import.
 */
public class DIMemberMapJobsTest {

    private static final String DATA = "examples/di.json";

    /**
     * Forwards to play with the shared fixture path.
     */
    private static HostRunner open(Class<?> plugin, String form, String... optionsAndEvents) throws Exception {
        return play(DATA, plugin.getName(), form, optionsAndEvents);
    }

    private static List<String> messages(HostRunner runner) {
        return runner.getView().getMessages();
    }

    /**
     * Returns the form shown by the latest event; List.get throws if no form was shown at all.
     */
    private static FormShowParameter lastShown(HostRunner runner) {
        List<FormShowParameter> shown = runner.getView().getShownForms();
        return shown.get(shown.size() - 1);
    }

    @Test
    public void aNewMappingIsSavedAsVersionOneOfAnOlapTargetAndReopensWithItsRanges() throws Exception {
        // The new mapping is saved through the sheet's actionSave callback rather than an op:save.
        open(DIMemberMappingEditPlugin.class, "epdm_dimembermapping", "--status", "ADDNEW", "--app", "epdm", "--param", "type=\"1\"", "--param", "category=7211",
                "set:number=MM09", "set:name=新映射", "set:app=emr", "set:model=7001", "set:tarmodel=7101", "set:tarfield=Account",
                "spread:invokeAction={'invokemethod':'actionSave','data':''}");
        Map<String, Object> saved = MemoryStore.select("epdm_dimembermap", new QFilter("number", "=", "MM09").toArray(), null).get(0);
        // Joining the three fields into one list string checks version 1, target model type olap
        // and base type epdm_dm in a single assertion.
        assertEquals("[1, olap, epdm_dm]", java.util.Arrays.asList(saved.get("version"), saved.get("tarmodeltype"), saved.get("modelbasetype")).toString());
        // Reopened by id in EDIT status, the tree must focus the source range numbered olap that
        // the save created under this mapping.
        HostRunner runner = HostRunner.start("--plugin", DIMemberMappingEditPlugin.class.getName(), "--form", "epdm_dimembermapping", "--status", "EDIT",
                "--app", "epdm", "--param", "id=" + saved.get("id"), "--param", "type=\"1\"");
        assertEquals(String.valueOf(MemoryStore.select("epdm_disrcrange", new QFilter("membermap", "=", saved.get("id")).and("number", "=", "olap").toArray(), null)
                .get(0).get("id")), ((kd.bos.form.control.TreeView) runner.getView().getControl("treeviewap")).getTreeState().getFocusNodeId());
    }

    @Test
    public void aConsolidationMapTargetsTheDimensionsOfItsSystemAndReopensWithItsField() throws Exception {
        // Consolidation app cm with model 7002 and no tarmodel; the target field is taken from the
        // dimensions of that system.
        open(DIMemberMappingEditPlugin.class, "epdm_dimembermapping", "--status", "ADDNEW", "--app", "epdm", "--param", "type=\"1\"",
                "--param", "category=7211", "set:number=MM08", "set:name=合并映射", "set:app=cm", "set:model=7002", "set:tarfield=Entity",
                "spread:invokeAction={'invokemethod':'actionSave','data':''}");
        Object id = MemoryStore.select("epdm_dimembermap", new QFilter("number", "=", "MM08").toArray(), null).get(0).get("id");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream console = System.out;
        // The editor prints its tarfield items to standard output, so System.out is swapped for a
        // buffer while the form loads and restored in finally, even if start throws.
        System.setOut(new java.io.PrintStream(out, true, "UTF-8"));
        HostRunner runner;
        try {
            runner = HostRunner.start("--plugin", DIMemberMappingEditPlugin.class.getName(), "--form", "epdm_dimembermapping", "--status", "EDIT",
                    "--app", "epdm", "--param", "id=" + id, "--param", "type=\"1\"");
        } finally {
            System.setOut(console);
        }
        // The captured line lists Entity as the only item offered.
        assertTrue(out.toString("UTF-8").contains("tarfield items: [Entity=Entity 法人]"));
        assertEquals("Entity", runner.getView().getModel().getValue("tarfield"));
    }

    @Test
    public void importDetailShowsTheFailureText() throws Exception {
        HostRunner runner = open(DIMembMapImpDetailPlugin.class, "epdm_dimembmapimpdetail", "--param", "detail=row 3: member X not found");
        assertEquals("row 3: member X not found", runner.getView().getModel().getValue("text"));
    }

    @Test
    public void importTipOpensTheDetailOnlyWhenRowsFailed() throws Exception {
        // With isAllSuccess false, clicking buttonap opens the detail form carrying the detail
        // text; with true the button is hidden, so no click is tried.
        HostRunner runner = open(DIMembMapImpTipsPlugin.class, "epdm_dimembmapimporttip", "--param", "title=Imported 5 rows",
                "--param", "isAllSuccess=false", "--param", "detail=row 3", "click:buttonap");
        assertEquals("row 3", lastShown(runner).getCustomParam("detail"));
        runner = open(DIMembMapImpTipsPlugin.class, "epdm_dimembmapimporttip", "--param", "title=t", "--param", "isAllSuccess=true");
        assertEquals(Boolean.FALSE, runner.getView().getVisible("buttonap"));
    }

    @Test
    public void importReadsTheUploadedSheetAndNamesTheRowsItLeftOut() throws Exception {
        // The first btnok comes before any upload and must be refused; then the workbook is
        // uploaded, the target dimension mapping dialog is closed with range 7504, and the second
        // btnok runs the import.
        HostRunner runner = open(DIMemberImportStartPlugin.class, "epdm_dimemberimportstart", "--app", "epdm", "--param", "memberMap=@examples/membermap.param",
                "click:btnok", "upload:btnupload=examples/membermap.xlsx", "click:txttardimmapping", "closed:dimMapCallBack=[7504]", "click:btnok");
        assertEquals("请上传数据文件后操作。", messages(runner).get(0));
        List<?> rows = MemoryStore.select("epdm_digroupmap", new QFilter("srcrange", "=", 7504L).toArray(), null);
        // Range 7504 holds three records after the import. The tip's title reports one imported
        // row, and its detail names row 5, whose target member 9999 is missing from the target
        // system.
        assertEquals(3, rows.size());
        FormShowParameter tip = lastShown(runner);
        assertEquals("导入成功1行，展开详情查看失败数据。", tip.getCustomParam("title"));
        assertTrue(((String) tip.getCustomParam("detail")).contains("第5行：目标成员9999在目标体系中不存在。"));
        // The import writes exactly one operation log entry named 引入.
        assertEquals(1, MemoryStore.select("bos_log_operation", new QFilter("opname", "=", "引入").toArray(), null).size());
    }

    @Test
    public void templateIsAnExcelBookOfASheetPerRange() throws Exception {
        HostRunner runner = open(DIMemberImportStartPlugin.class, "epdm_dimemberimportstart", "--app", "epdm", "--param", "memberMap=@examples/membermap.param");
        // The download event prints a line made of "downloads " and a URL; the URL is cut out and
        // the workbook is read through it.
        List<String> lines = runner.play("click:btndownload");
        String url = lines.get(0).substring("downloads ".length());
        try (InputStream in = new URL(url).openStream(); Workbook book = WorkbookFactory.create(in)) {
            // Two sheets; the second has the range id 7504 in its first cell, and src!faccount at
            // row index 2, cell index 3.
            assertEquals(2, book.getNumberOfSheets());
            assertEquals("7504", book.getSheetAt(1).getRow(0).getCell(0).getStringCellValue());
            assertEquals("src!faccount", book.getSheetAt(1).getRow(2).getCell(3).getStringCellValue());
        }
    }

    @Test
    public void compareShowsTheMappingsOfEachVersionsRange() throws Exception {
        // Each side gets its own history version from a param file, and each tree is focused on
        // one range: 7514 on the left, 7504 on the right.
        HostRunner runner = open(DIMemberMapComparePlugin.class, "epdm_dimembermap_compare", "--app", "epdm", "--param", "id=7301",
                "--param", "LEFT_HIS_VERSION=@@examples/version1.param", "--param", "RIGHT_HIS_VERSION=@@examples/version2.param",
                "tree:treeviewap_left=7514", "tree:treeviewap_right=7504");
        assertEquals(1, runner.getView().getModel().getEntryEntity("entryentity_left").size());
        assertEquals(2, runner.getView().getModel().getEntryEntity("entryentity_right").size());
        // The several source members of one mapping row are joined with "|", each written as
        // number,name.
        assertEquals("1002,银行|1012,银行", runner.getView().getModel().getValue("src_right", 1));
        assertEquals("1002,银行存款", runner.getView().getModel().getValue("tar_right", 1));
    }

    @Test
    public void historyListComparesExactlyTwoVersions() throws Exception {
        // Comparing with one version selected is refused; only the compare after selecting 7401
        // and 7402 opens a form, so exactly one form is shown.
        HostRunner runner = open(DIMemberMapHisListPlugin.class, "epdm_dimembermap_his", "--app", "epdm",
                "select:7401", "op:versioncompare", "select:7401,7402", "op:versioncompare");
        assertEquals("请选择两个版本进行对比。", messages(runner).get(0));
        assertEquals(1, runner.getView().getShownForms().size());
        // The compare form gets version numbers 1 and 2 and mapping id 7301 as a long.
        assertEquals((Object) 1, lastShown(runner).getCustomParam("LEFT_HIS_VERSION"));
        assertEquals((Object) 2, lastShown(runner).getCustomParam("RIGHT_HIS_VERSION"));
        assertEquals((Object) 7301L, lastShown(runner).getCustomParam("id"));
    }

    @Test
    public void listAddsUnderACategoryAndEditsARow() throws Exception {
        // The two plugin names are joined by a comma so both run on one view. op:new before a
        // category is chosen is refused; after tree:7211 it opens the new form under that category
        // with type "1"; link:number on row 7301 opens it in EDIT.
        HostRunner runner = play(DATA, DIMemberMapTreeBillPlugin.class.getName() + "," + DIMemberMapListPlugin.class.getName(), "epdm_dimembermap",
                "--app", "epdm", "op:new", "tree:7211", "op:new", "select:7301", "link:number");
        assertEquals("请选择一个分类进行新增。", messages(runner).get(0));
        FormShowParameter added = runner.getView().getShownForms().get(0);
        assertEquals((Object) 7211L, added.getCustomParam("category"));
        assertEquals("1", added.getCustomParam("type"));
        assertEquals((Object) 7301L, lastShown(runner).getCustomParam("id"));
        assertEquals("EDIT", lastShown(runner).getStatus().name());
    }

    @Test
    public void categoryTreeRefusesRootChildrenAndPresetDeletes() throws Exception {
        // Adding before any node is chosen gives the root refusal; after focusing 7201, delete is
        // refused for a first-level category, while add opens the category form with type "1".
        HostRunner runner = play(DATA, DIMemberMapTreeBillPlugin.class.getName() + "," + DIMemberMapListPlugin.class.getName(), "epdm_dimembermap",
                "--app", "epdm", "click:catalog_add", "tree:7201", "click:catalog_delete", "click:catalog_add");
        assertEquals("根节点不允许创建子分类。", messages(runner).get(0));
        assertEquals("一级分类不能删除。", messages(runner).get(1));
        assertEquals("1", lastShown(runner).getCustomParam("type"));
    }

    @Test
    public void categoryFormTakesParentAndTypeUnchanged() throws Exception {
        HostRunner runner = open(DIMemberMapTypeEditPlugin.class, "epdm_dimembermaptype", "--status", "ADDNEW", "--param", "parent=7201", "--param", "type=\"1\"");
        assertEquals("1", runner.getView().getModel().getValue("type"));
        assertEquals((Object) 7201L, runner.getView().getModel().getValue("parent"));
        // Filling parent and type from the parameters must not mark the new record as changed.
        assertFalse(runner.getView().getModel().getDataChanged());
    }

    @Test
    public void sourceRangeIsReturnedUnlessTheSameOneExists() throws Exception {
        // uniquekey lists the ranges that already exist as model|field pairs; 7102|faccount is
        // among them, so the first save is refused. The second save with forg returns a SrcRange
        // whose text gives the table, its caption and the field in parentheses.
        HostRunner runner = open(DISrcRangeEditPlugin.class, "epdm_disrcrange", "--status", "ADDNEW", "--app", "epdm", "--param", "parent=\"7502\"",
                "--param", "membermap=7301", "--param", "label=table", "--param", "type=\"1\"", "--param", "uniquekey=['0|null','7102|faccount']",
                "set:srcmodel=7102", "set:srcfield=faccount", "op:save", "set:srcfield=forg", "op:save");
        assertEquals("已存在相同来源范围信息。", messages(runner).get(0));
        assertEquals("t_di_src 来源表 (forg)", ((kd.epm.epdm.business.di.membermap.model.SrcRange) ((kd.bos.mvc.form.FormView) runner.getView()).getReturnData()).getText());
    }

    @Test
    public void modelPickerNeedsAnAppFirst() throws Exception {
        // The first f7:model with no app set is refused; after set:app=cm the picker opens, so one
        // form is shown.
        HostRunner runner = open(DISrcRangeEditPlugin.class, "epdm_disrcrange", "--status", "ADDNEW", "--app", "epdm", "--param", "parent=\"7501\"",
                "--param", "membermap=7301", "--param", "label=olap", "--param", "type=\"1\"", "f7:model", "set:app=cm", "f7:model");
        assertEquals("请先选择应用。", messages(runner).get(0));
        assertEquals(1, runner.getView().getShownForms().size());
    }

    @Test
    public void sourceRangeListHidesColumnsAndNamesFieldsAndModels() throws Exception {
        // With hideColumns the rows drop number; showfields pairs the field key with its caption,
        // and srcmodeltype shows the caption of the model type.
        HostRunner runner = open(DISrcRangeListPlugin.class, "epdm_disrcrange", "--app", "epdm", "--param", "hideColumns=@examples/hidecolumns.json");
        List<Map<String, Object>> rows = ((BillList) runner.getView().getControl("billlistap")).getRows();
        assertFalse(rows.get(3).containsKey("number"));
        assertEquals("faccount 科目", rows.get(3).get("showfields"));
        assertEquals("合并体系", rows.get(16).get("srcmodeltype"));
    }

    @Test
    public void sourceRangeListShowsEachRangesOwnName() throws Exception {
        // Without hideColumns, each row keeps its own name.
        HostRunner runner = open(DISrcRangeListPlugin.class, "epdm_disrcrange", "--app", "epdm");
        List<Map<String, Object>> rows = ((BillList) runner.getView().getControl("billlistap")).getRows();
        assertEquals("来源表", rows.get(3).get("name"));
        assertEquals("公共", rows.get(2).get("name"));
    }
}
