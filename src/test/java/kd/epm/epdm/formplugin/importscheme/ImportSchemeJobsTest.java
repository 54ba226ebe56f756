/*
 * Runs the import scheme forms (scheme list and editor, categories, start page, importing page,
 * log list and log detail) on examples/importscheme.json, sometimes with an extra --data file
 * layered on top. The tests then check t_demo_sales through DB.query, import logs and schemes in
 * MemoryStore, model values, messages and shown forms. The importing page is opened with its
 * scheme, type and file as params, and the tests read its results without playing any event. List
 * tests pass two plugin classes together so tree events and list operations share one view.
 */
package kd.epm.epdm.formplugin.importscheme;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;
import static kd.epm.epdm.formplugin.RunnerTestSupport.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.business.importscheme.EPDMAbstractImportService;
import kd.epm.epdm.business.importscheme.EPDMImportInfo;
import kd.epm.epdm.common.enums.ImportDBTypeEnum;
import org.junit.Test;

/**
 * Import schemes, categories, the import start and progress pages and the import logs.
 */
public class ImportSchemeJobsTest {

    private static final String DATA = "examples/importscheme.json";

    /**
     * Comma-separated plugin class names, tree plugin first, given as a single plugin argument to
     * play.
     */
    private static final String LIST_PLUGINS = EPMDTreeBillListPlugin.class.getName() + "," + EPDMImportSchemeListPlugin.class.getName();

    /**
     * Opens the importing page for scheme 801 and examples/sales.xlsx, with the import type passed
     * in as importtype.
     */
    private static HostRunner importing(String type) throws Exception {
        return openOn(DATA, "--plugin", EPDMImportingPlugin.class.getName(), "--form", "epdm_importing", "--param", "importscheme=801",
                "--param", "importtype=" + type, "--param", "filepath=examples/sales.xlsx");
    }

    private static List<Map<String, Object>> sales() {
        // Reads the demo sales rows on the epm route ordered by fentity, so row order is stable
        // for index-based checks.
        return DB.query(new DBRoute("epm"), "select fentity, fperiod, famount from t_demo_sales order by fentity", new Object[0], DB::rows);
    }

    @Test
    public void importRefusesATextLongerThanItsField() throws Exception {
        openOn(DATA, "--data", "src/test/resources/importscheme-datalen.json", "--plugin", EPDMImportingPlugin.class.getName(), "--form", "epdm_importing",
                "--param", "importscheme=801", "--param", "importtype=new", "--param", "filepath=examples/sales.xlsx");
        // Log 100001 must report row 2's period value 2026-11 as not fitting its field type, and
        // only one sales row remains.
        assertTrue(MemoryStore.find("epdm_importlog", 100001L).get("result").toString().contains("第2行：期间的值2026-11不符合字段类型。"));
        assertEquals(1, sales().size());
    }

    @Test
    public void importIntoTheVoucherModelGivesVouchersOfTheList() throws Exception {
        openOn(DATA, "--data", "src/test/resources/importscheme-voucher.json", "--plugin", EPDMImportingPlugin.class.getName(), "--form", "epdm_importing",
                "--param", "importscheme=803", "--param", "importtype=new", "--param", "filepath=examples/sales.xlsx");
        // Importing through scheme 803 yields two voucher description rows marked with
        // sourcestyperow C.
        assertEquals(2, MemoryStore.select("epdm_voucherdesc", new kd.bos.orm.query.QFilter("sourcestyperow", "=", "C").toArray(), null).size());
    }

    @Test
    public void overrideUpdatesMatchesByCandidateKeysAndFailsTheRest() throws Exception {
        HostRunner runner = importing("override");
        List<Map<String, Object>> rows = sales();
        assertEquals(1, rows.size());
        // compareTo ignores scale, so a stored 150.00 still equals 150.
        assertEquals(0, new java.math.BigDecimal("150").compareTo((java.math.BigDecimal) rows.get(0).get("famount")));
        // Picks the first log row whose importtype is override; get throws if there is none.
        String result = (String) MemoryStore.select("epdm_importlog", null, null).stream().filter(row -> "override".equals(row.get("importtype"))).findFirst().get().get("result");
        // Passing result as the assertion message shows the whole log text when either row error
        // is missing.
        assertTrue(result, result.contains("第4行：金额的值abc不符合字段类型。") && result.contains("第5行：组织不能为空。"));
        // Clicking btnresult opens the log detail form.
        runner.play("click:btnresult");
        assertEquals("epdm_importloginfo", runner.getView().getShownForms().get(0).getFormId());
    }

    @Test
    public void overrideOrNewWithOnlyKeyColumnsKeepsTheMatchedRowOnce() throws Exception {
        // With only key columns mapped, overridenew must leave exactly one E1 row instead of
        // adding a duplicate.
        openOn(DATA, "--data", "src/test/resources/importscheme-keys.json", "--plugin", EPDMImportingPlugin.class.getName(), "--form", "epdm_importing",
                "--param", "importscheme=801", "--param", "importtype=overridenew", "--param", "filepath=examples/sales.xlsx");
        assertEquals(1, sales().stream().filter(row -> "E1".equals(row.get("fentity"))).count());
    }

    @Test
    public void cancelConfirmedBeforeALaterDatabaseClosesThePageWithTheImportState() throws Exception {
        // Loads the two-database data first, then caches an import info at progress 50 under the
        // suspend key for scheme 802, log "812" and the EPM database.
        openOn(DATA, "--data", "src/test/resources/importscheme-two-dbs.json");
        EPDMImportInfo running = new EPDMImportInfo();
        running.setProgress(50);
        EPDMAbstractImportService.cacheImportInfo(EPDMAbstractImportService.getSuspendKey(802L, "812", ImportDBTypeEnum.EPM), running);
        // This page is opened with HostRunner.start after the data was loaded by the openOn call
        // above, and logId is passed as a quoted JSON string.
        HostRunner runner = HostRunner.start(new String[]{"--plugin", EPDMImportingPlugin.class.getName(), "--form", "epdm_importing",
                "--param", "importscheme=802", "--param", "logId=\"812\""});
        runner.play("click:btncancel");
        runner.play("confirm:yes");
        assertTrue(runner.getView().isClosed());
        // The closed page returns the cached info unchanged, still at progress 50.
        assertEquals(50, ((EPDMImportInfo) runner.getView().getReturnData()).getProgress());
    }

    @Test
    public void startNeedsATypeThenOpensTheImport() throws Exception {
        HostRunner runner = openOn(DATA, "--plugin", EPDMImportStartPlugin.class.getName(), "--form", "epdm_importstart", "--param", "importscheme=801");
        // Scheme 801's key fields are shown joined with "+".
        assertEquals("组织+期间", runner.getView().getModel().getValue("keyfields"));
        runner.play("click:btnok");
        // Clicking OK before choosing a type only gives a message; after a type and a file upload
        // it opens the importing page for scheme 801.
        assertEquals("请选择一种导入类型。", runner.getView().getMessages().get(0));
        runner.play("set:importtype=new");
        runner.play("upload:btnupload=examples/sales.xlsx");
        runner.play("click:btnok");
        FormShowParameter shown = runner.getView().getShownForms().get(0);
        assertEquals("epdm_importing", shown.getFormId());
        assertEquals(801L, (long) shown.getCustomParam("importscheme"));
    }

    @Test
    public void logListOpensTheLogOrTheRunningImport() throws Exception {
        // Log 811 opens the log detail form, while log 812 reopens the importing page with logId
        // "812" as a string.
        HostRunner runner = play(DATA, EPDMImportLogListPlugin.class.getName(), "epdm_importlog", "--param", "scheme_ids=[801]", "select:811", "link:scheme", "select:812", "link:scheme");
        assertEquals("epdm_importloginfo", runner.getView().getShownForms().get(0).getFormId());
        FormShowParameter importing = runner.getView().getShownForms().get(1);
        assertEquals("epdm_importing", importing.getFormId());
        assertEquals("812", importing.getCustomParam("logId"));
    }

    @Test
    public void logInfoShowsTheSummaryAndOneRowPerLine() throws Exception {
        HostRunner runner = openOn(DATA, "--plugin", EPDMImportLogInfoPlugin.class.getName(), "--form", "epdm_importloginfo", "--param", "logId=811");
        // Log 811 yields exactly one result row, the row 4 amount error.
        assertEquals(1, runner.getView().getModel().getEntryEntity("listresults").size());
        assertEquals("第4行：金额的值abc不符合字段类型。", runner.getView().getModel().getEntryEntity("listresults").get(0).getString("message"));
    }

    @Test
    public void newCategoryTakesItsNumberParentAndBiz() throws Exception {
        // The parent and biz params seed the new category; after the f7 event its number is IC002.
        HostRunner runner = play(DATA, EPDMImportCategoryPlugin.class.getName(), "epdm_importcategory", "--param", "parent=11", "--param", "biz=X", "f7:parent");
        assertEquals("IC002", runner.getView().getModel().getValue("number"));
        assertEquals("X", runner.getView().getModel().getValue("biz"));
        // The shown-form list is the assertion message, so a failure names every extra form.
        assertTrue(runner.getView().getShownForms().get(0).toString(), runner.getView().getShownForms().size() == 1);
    }

    @Test
    public void schemeBuildsItsFieldsAndSavesUnderTheRoot() throws Exception {
        // Automapping after choosing model 601 and attachment 701 builds four mapping rows, and
        // enabling before saving is refused.
        HostRunner runner = play(DATA, EPDMImportSchemePlugin.class.getName(), "epdm_importscheme", "set:datamodel=601", "set:attachment=[701]",
                "op:automapping", "set:name=新方案", "op:enable", "op:save");
        assertEquals(4, runner.getView().getModel().getEntryEntity("entryentity").size());
        assertEquals("A", runner.getView().getModel().getValue("colname", 1));
        assertEquals("请先执行保存操作。", runner.getView().getMessages().get(0));
        // The saved scheme's category is the one with pk 10.
        assertEquals(10L, runner.getView().getModel().getDataEntity().getDynamicObject("category").getPkValue());
    }

    @Test
    public void enablingASavedSchemeStoresItEnabled() throws Exception {
        play(DATA, EPDMImportSchemePlugin.class.getName(), "epdm_importscheme", "--pk", "802", "op:enable");
        // Enabling saved scheme 802 stores billstatus B.
        assertEquals("B", MemoryStore.find("epdm_importscheme", 802L).get("billstatus"));
    }

    @Test
    public void schemeListStartsImportsAndGuardsDelete() throws Exception {
        // Scheme 801 starts an import but is refused deletion; 802, selected afterwards, is
        // deleted.
        HostRunner runner = play(DATA, LIST_PLUGINS, "epdm_importscheme", "tree:12", "select:801", "op:importstart", "op:delete");
        assertEquals(801L, (long) runner.getView().getShownForms().get(0).getCustomParam("importscheme"));
        assertEquals("方案状态不为草稿或存在执行纪录，不能删除。", runner.getView().getMessages().get(0));
        runner.play("select:802");
        runner.play("op:delete");
        assertNull(MemoryStore.find("epdm_importscheme", 802L));
    }

    @Test
    public void anEnabledSchemeWithoutLogsIsNotDeleted() throws Exception {
        HostRunner runner = play(DATA, LIST_PLUGINS, "epdm_importscheme", "tree:11");
        // The status is changed directly in the store after the list opens, and the delete that
        // follows leaves the scheme in place.
        MemoryStore.find("epdm_importscheme", 802L).put("billstatus", "B");
        runner.play("select:802");
        runner.play("op:delete");
        assertNotNull(MemoryStore.find("epdm_importscheme", 802L));
    }

    @Test
    public void deletingACategoryMovesItsSchemesUp() throws Exception {
        // Deleting category 12 needs a confirmation; its scheme 801 then belongs to category 11.
        play(DATA, LIST_PLUGINS, "epdm_importscheme", "tree:12", "click:catalog_delete", "confirm:yes");
        assertNull(MemoryStore.find("epdm_importcategory", 12L));
        // The category value is read through Number so the check holds whatever numeric type the
        // store keeps.
        assertEquals(11L, ((Number) MemoryStore.find("epdm_importscheme", 801L).get("category")).longValue());
    }
}
