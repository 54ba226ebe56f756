/*
 * Exercises the account catalog form, the account form, the account list and its export, the
 * account import, and the exchange-rate import, all against examples/check.json. Each one runs in
 * a HostRunner that replays scripted UI events. Results are read from MemoryStore, from view or
 * parent-view messages, or from files the view offered as downloads. Several tests first play an
 * input that must be refused, then correct it on the same runner, so they also show the form keeps
 * working after a rejection.
 */
package kd.epm.epdm.formplugin.check;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;
import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.formplugin.check.account.AccountCatalogEditPlugin;
import kd.epm.epdm.formplugin.check.account.AccountEditPlugin;
import kd.epm.epdm.formplugin.check.account.AccountImportPlugin;
import kd.epm.epdm.formplugin.check.account.AccountListPlugin;
import kd.epm.epdm.formplugin.check.scheme.ExchangeRateImportPlugin;
import org.junit.Test;

/**
 * Accounts: catalogs, the account form, the account list with its export, and the import of accounts.
 */
public class CheckAccountJobsTest {

    /**
     * Opens with app epml and plays each event in the given order right after the form opens.
     * Events are strings such as set:number=C01 or click:btnok.
     */
    static HostRunner open(Class<?> plugin, String form, String... events) throws Exception {
        HostRunner runner = openOn("examples/check.json", "--plugin", plugin.getName(), "--form", form, "--app", "epml");
        for (String event : events) {
            runner.play(event);
        }
        return runner;
    }

    /**
     * Downloads are recorded as file URIs and turned into a Path here. HSSFWorkbook reads only
     * legacy .xls and loads the whole stream when it is built, so the returned sheet stays usable
     * after the stream closes.
     */
    static Sheet download(HostRunner runner, int index) throws Exception {
        try (InputStream in = Files.newInputStream(Paths.get(new URI(runner.getView().getDownloads().get(index))))) {
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    /**
     * Dialog forms report success on the parent view, so their confirmation is read from the
     * parent's first message.
     */
    static String parentMessage(HostRunner runner) {
        return ((FormView) runner.getView().getParentView()).getMessages().get(0);
    }

    /**
     * Takes the first account whose number equals the argument exactly and returns one of its
     * fields.
     */
    private static Object account(String number, String field) {
        return MemoryStore.select("epml_account", new QFilter("number", "=", number).toArray(), null).get(0).get(field);
    }

    @Test
    public void catalogIsSavedUnderTheRootAfterItsSiblingsAndATakenNumberIsRefused() throws Exception {
        // C01 is refused because it already exists. C03 is then saved with parent 40 and sequence
        // 2, which places it after its existing sibling.
        HostRunner runner = open(AccountCatalogEditPlugin.class, "epml_account_catalog", "set:number=C01", "click:btnok");
        assertEquals("编码C01已存在，请重新输入。", runner.getView().getMessages().get(0));
        runner.play("set:number=C03");
        runner.play("click:btnok");
        assertEquals(40L, MemoryStore.select("epml_account_catalog", new QFilter("number", "=", "C03").toArray(), null).get(0).get("parent"));
        assertEquals(2, MemoryStore.select("epml_account_catalog", new QFilter("number", "=", "C03").toArray(), null).get(0).get("sequence"));
        assertEquals("保存成功。", parentMessage(runner));
    }

    @Test
    public void cashAccountsHaveNoDirectionAndNumbersAreUniqueInTheirCatalog() throws Exception {
        // Opened directly with catalogId=41 and without the --app argument that open passes.
        HostRunner runner = openOn("examples/check.json", "--plugin", AccountEditPlugin.class.getName(), "--form", "epml_account", "--param", "catalogId=41");
        runner.play("set:accounttype=cash_in");
        // Choosing a cash type sets the direction to "0" and disables that field.
        assertEquals("0", runner.getView().getModel().getValue("drcrdirect"));
        assertFalse(((FormView) runner.getView()).getEnabled("drcrdirect"));
        runner.play("set:number=1122");
        runner.play("click:btnok");
        assertEquals("当前科目分类下科目编码1122已存在，请重新输入。", runner.getView().getMessages().get(0));
        runner.play("set:number=2202");
        runner.play("click:btnok");
        // Number 1122 is refused because it is already taken in catalog 41. The new 2202 account
        // is saved with sequence 2, and one "add" operation log is written.
        assertEquals(2, account("2202", "sequence"));
        assertEquals("新增", MemoryStore.select("bos_log_operation", null, null).get(0).get("opname"));
    }

    @Test
    public void onlyAccountsNoTemplateUsesAreDeleted() throws Exception {
        // Account 402 is refused at delete because a template uses it. 401 is deleted once the
        // confirmation is answered yes, and btn_ok returns the selected 402 row as a list of maps.
        HostRunner runner = open(AccountListPlugin.class, "epml_account", "select:402", "item:btn_delete");
        assertEquals("所选科目已被对账方案引用，不能删除。", runner.getView().getMessages().get(0));
        runner.play("select:401");
        runner.play("item:btn_delete");
        runner.play("confirm:yes");
        assertNull(MemoryStore.find("epml_account", 401));
        assertEquals("编码为1001的数据删除成功。", MemoryStore.select("bos_log_operation", null, null).get(0).get("opdescription"));
        runner.play("select:402");
        runner.play("click:btn_ok");
        assertEquals("应收账款", ((List<Map<String, Object>>) runner.getView().getReturnData()).get(0).get("name"));
    }

    @Test
    public void exportWritesTheKeysTheLabelsAndTheAccountsOfTheCatalog() throws Exception {
        // Row 0 of the export holds field keys, row 1 holds the labels, and rows 2 and 3 hold the
        // accounts of catalog 41. The date column is written as text.
        Sheet sheet = download(open(AccountListPlugin.class, "epml_account", "tree:41", "item:btn_export"), 0);
        assertEquals("accounttype", sheet.getRow(0).getCell(2).getStringCellValue());
        assertEquals("科目类型", sheet.getRow(1).getCell(2).getStringCellValue());
        assertEquals(3, sheet.getLastRowNum());
        assertEquals("资产类", sheet.getRow(2).getCell(2).getStringCellValue());
        assertEquals("2026-01-05 10:00:00", sheet.getRow(2).getCell(6).getStringCellValue());
    }

    @Test
    public void importSavesEveryRowOrNoneAndDownloadsTheErrors() throws Exception {
        // With the bad file, not even the valid 2202 row is saved. The downloaded error sheet
        // carries the refusing message in the first cell of row 3.
        HostRunner runner = open(AccountImportPlugin.class, "epml_account_import", "upload:attachmentpanelap=examples/accounts-bad.xls", "click:btnok");
        assertTrue(MemoryStore.select("epml_account", new QFilter("number", "=", "2202").toArray(), null).isEmpty());
        assertEquals("现金类科目余额方向只能为“无”", download(runner, 0).getRow(3).getCell(0).getStringCellValue());
        // The import reads its catalog from a parameter named catalog, not catalogId as in the
        // account form.
        runner = openOn("examples/check.json", "--plugin", AccountImportPlugin.class.getName(), "--form", "epml_account_import", "--param", "catalog=41");
        runner.play("upload:attachmentpanelap=examples/accounts.xls");
        runner.play("click:btnok");
        // The good file updates existing account 402 and appends 2202 with sequence 3.
        assertEquals("1", stored("epml_account", 402, "drcrdirect"));
        assertEquals(3, account("2202", "sequence"));
        assertEquals("导入科目成功。", parentMessage(runner));
    }

    @Test
    public void anImportedNumberWithSpacesUpdatesTheAccountOfThatNumber() throws Exception {
        // A temporary copy of accounts.xls gets 1122 padded with spaces in the first cell of row
        // 2. Exactly one account then matches like %1122%, so the padded number updates that
        // account rather than adding a second one.
        java.nio.file.Path file = Files.createTempFile("accounts", ".xls");
        file.toFile().deleteOnExit();
        try (InputStream in = Files.newInputStream(Paths.get("examples/accounts.xls")); HSSFWorkbook book = new HSSFWorkbook(in)) {
            book.getSheetAt(0).getRow(2).getCell(0).setCellValue(" 1122 ");
            book.write(file.toFile());
        }
        HostRunner runner = openOn("examples/check.json", "--plugin", AccountImportPlugin.class.getName(), "--form", "epml_account_import", "--param", "catalog=41");
        runner.play("upload:attachmentpanelap=" + file);
        runner.play("click:btnok");
        assertEquals(1, MemoryStore.select("epml_account", new QFilter("number", "like", "%1122%").toArray(), null).size());
    }

    @Test
    public void xlsxUploadsAreImportedToo() throws Exception {
        // The same import accepts .xlsx files, as does the exchange-rate import opened with period
        // 311 and exchange plan 51.
        HostRunner runner = openOn("examples/check.json", "--plugin", AccountImportPlugin.class.getName(), "--form", "epml_account_import", "--param", "catalog=41");
        runner.play("upload:attachmentpanelap=examples/accounts.xlsx");
        runner.play("click:btnok");
        assertEquals("liability", account("2202", "accounttype"));
        runner = openOn("examples/check.json", "--plugin", ExchangeRateImportPlugin.class.getName(), "--form", "epml_exchangerateimport",
                "--param", "periodId=311", "--param", "exchangePlanId=51");
        runner.play("upload:attachmentpanelap=examples/rates.xlsx");
        runner.play("click:btnok");
        assertEquals("CNY", MemoryStore.select("epml_exchangerate", null, null).get(0).get("scurrency"));
    }
}
