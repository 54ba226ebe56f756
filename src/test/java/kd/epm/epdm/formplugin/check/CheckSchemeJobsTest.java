/*
 * Tests check templates and their catalogs, difference types, exchange rates and rate plans, and
 * org structure plans. Forms open either through CheckAccountJobsTest.open or through withParams,
 * which passes the plug-in, the form, app epml and "--param" pairs to openOn. Each test then plays
 * events and checks messages, the list filters of shown forms, and rows in MemoryStore. The rate
 * tests also work with Excel through Apache POI: an export is read back as a sheet, and an import
 * reads examples/rates.xls or a temporary copy with a blank row inserted.
 */
package kd.epm.epdm.formplugin.check;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;
import static kd.epm.epdm.formplugin.check.CheckAccountJobsTest.download;
import static kd.epm.epdm.formplugin.check.CheckAccountJobsTest.open;
import static kd.epm.epdm.formplugin.check.CheckAccountJobsTest.parentMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.formplugin.check.scheme.CheckTmplCataEditPlugin;
import kd.epm.epdm.formplugin.check.scheme.CheckTmplEditPlugin;
import kd.epm.epdm.formplugin.check.scheme.CheckTmplListPlugin;
import kd.epm.epdm.formplugin.check.scheme.DiffTypeEditPlugin;
import kd.epm.epdm.formplugin.check.scheme.DiffTypeListPlugin;
import kd.epm.epdm.formplugin.check.scheme.ExchangeRateImportPlugin;
import kd.epm.epdm.formplugin.check.scheme.ExchangeRateListPlugin;
import kd.epm.epdm.formplugin.check.scheme.ExchangeRatePlanEditPlugin;
import kd.epm.epdm.formplugin.check.scheme.OrgStructEditPlugin;
import kd.epm.epdm.formplugin.check.scheme.OrgStructListPlugin;
import org.junit.Test;

/**
 * Check templates and their catalogs, difference types, exchange rates and their plans, org structure plans.
 */
public class CheckSchemeJobsTest {

    private static HostRunner withParams(Class<?> plugin, String form, String... params) throws Exception {
        // Six fixed arguments plus two per parameter. With two parameters that makes 10 slots:
        // "--param" goes at 6 and 8, and the values at 7 and 9.
        String[] args = new String[6 + 2 * params.length];
        System.arraycopy(new String[]{"--plugin", plugin.getName(), "--form", form, "--app", "epml"}, 0, args, 0, 6);
        for (int i = 0; i < params.length; i++) {
            args[6 + 2 * i] = "--param";
            args[7 + 2 * i] = params[i];
        }
        return openOn("examples/check.json", args);
    }

    private static List<Map<String, Object>> rows(String entity, String field, Object value) {
        // An equality filter with no sort order, so callers that take row 0 rely on the match
        // being unique.
        return MemoryStore.select(entity, new QFilter(field, "=", value).toArray(), null);
    }

    private static List<String> messages(HostRunner runner) {
        return runner.getView().getMessages();
    }

    @Test
    public void templateCatalogIsNumberedWithinItsScenarioAndSortedLast() throws Exception {
        // The catalog is created under parent 510 within scenario 801, the scope in which its
        // number must be unique.
        HostRunner runner = withParams(CheckTmplCataEditPlugin.class, "epml_checktmplcatalog", "parent=510", "checkscenario=801");
        runner.play("set:number=C01");
        runner.play("click:btnok");
        // C01 is already taken in this scenario, so the first OK is refused.
        assertEquals("编码C01已存在，请重新输入。", messages(runner).get(0));
        runner.play("set:number=C03");
        runner.play("click:btnok");
        // Sequence 2 puts the new catalog after the scenario's existing catalogs in this data.
        assertEquals(2, rows("epml_checktmplcatalog", "number", "C03").get(0).get("sequence"));
        // The success message goes to the parent view, because the dialog itself is closed.
        assertEquals("保存成功。", parentMessage(runner));
    }

    @Test
    public void templateSavesItsOrgSidesAndDetailRowsWithAccounts() throws Exception {
        HostRunner runner = withParams(CheckTmplEditPlugin.class, "epml_checktmpl", "catalogId=511", "checkscenario=801");
        // The number and check type are set, a row is added and selected, and the account picker
        // is closed with account 402. After the amount field is set, the template is saved and
        // then enabled.
        for (String event : new String[]{"set:number=T03", "set:checktype=intr", "op:newentry", "row:entryentity=0", "click:accounttext",
                "closed:account_close=[402]", "set:amountfield[0]=fdebitlocal", "item:btn_save", "item:btn_enable"}) {
            runner.play(event);
        }
        // Check type intr stores fentity as the own-org field and flcp as the counterparty field.
        assertEquals(Arrays.asList("fentity", "flcp"), Arrays.asList(rows("epml_checktmpl", "number", "T03").get(0).get("myentity"),
                rows("epml_checktmpl", "number", "T03").get(0).get("opentity")));
        // The account picker is limited to catalog 41 and to the liability, asset and profit
        // account types.
        assertEquals("[catalog in [41], accounttype in [liability, asset, profit]]",
                ((ListShowParameter) runner.getView().getShownForms().get(0)).getListFilterParameter().getQFilters().toString());
        List<Map<String, Object>> entry = (List<Map<String, Object>>) rows("epml_checktmpl", "number", "T03").get(0).get("entryentity");
        assertEquals("应收账款(1122)", entry.get(0).get("accounttext"));
        // The picked account is kept in the row's sub-entry, while the row shows its display text.
        assertEquals(402L, ((List<Map<String, Object>>) entry.get(0).get("subentryentity")).get(0).get("entryaccount"));
        // The enable after the save leaves status true on the stored template.
        assertEquals(true, rows("epml_checktmpl", "number", "T03").get(0).get("status"));
    }

    @Test
    public void templateRowWhoseAccountsArePickedAwayIsNotSaved() throws Exception {
        HostRunner runner = withParams(CheckTmplEditPlugin.class, "epml_checktmpl", "catalogId=511", "checkscenario=801");
        // Closing the picker a second time with an empty list removes the account, so the save
        // fails on row 1 and nothing is stored.
        for (String event : new String[]{"set:number=T03", "set:checktype=intr", "op:newentry", "row:entryentity=0", "click:accounttext",
                "closed:account_close=[402]", "set:amountfield[0]=fdebitlocal", "click:accounttext", "closed:account_close=[]", "item:btn_save"}) {
            runner.play(event);
        }
        assertEquals("第1行科目不能为空。", messages(runner).get(0));
        assertTrue(rows("epml_checktmpl", "number", "T03").isEmpty());
    }

    @Test
    public void templatesWithCheckRecordsStayAndDisabledOnesAreDeletedOnConfirm() throws Exception {
        HostRunner runner = open(CheckTmplListPlugin.class, "epml_checktmpl", "set:checkscenario=801", "select:522", "item:btn_delete");
        // T02 has check records, so its deletion is refused before any confirmation is asked.
        assertEquals("对账方案T02已存在对账记录，无法删除。", messages(runner).get(0));
        runner.play("select:521");
        runner.play("item:btn_delete");
        runner.play("confirm:yes");
        assertNull(MemoryStore.find("epml_checktmpl", 521));
        // Template 521 is removed only after the confirmation, and the operation log names it by
        // its number T01.
        assertEquals("编码为T01的数据删除成功。", MemoryStore.select("bos_log_operation", null, null).get(0).get("opdescription"));
    }

    @Test
    public void differenceTypeNumbersAreUnique() throws Exception {
        HostRunner runner = open(DiffTypeEditPlugin.class, "epml_checkdifftype", "set:number=D01", "click:btnok");
        assertEquals("差异类型编码已存在，请重新输入。", messages(runner).get(0));
        runner.play("set:number=D02");
        runner.play("click:btnok");
        assertEquals(1, rows("epml_checkdifftype", "number", "D02").size());
    }

    @Test
    public void builtInDifferenceTypesAreAddedAndCannotBeDeleted() throws Exception {
        // Opening the list adds the built-in type "other" exactly once, and deleting the built-in
        // type 560 is refused.
        HostRunner runner = open(DiffTypeListPlugin.class, "epml_checkdifftype", "select:560", "op:delete");
        assertEquals(1, rows("epml_checkdifftype", "number", "other").size());
        assertEquals("系统内置数差异类型，不允许删除。", messages(runner).get(0));
        runner.play("select:561");
        runner.play("op:delete");
        // Type 561 is not built-in, so it is deleted.
        assertNull(MemoryStore.find("epml_checkdifftype", 561));
    }

    @Test
    public void ratePlanNumbersAreUniqueWithinThePeriodType() throws Exception {
        HostRunner runner = withParams(ExchangeRatePlanEditPlugin.class, "epml_exchangerateplan", "periodTypeId=30");
        runner.play("set:number=R01");
        runner.play("click:btnok");
        assertEquals("汇率方案编码已存在，请重新输入。", messages(runner).get(0));
        runner.play("set:number=R02");
        runner.play("click:btnok");
        // R02 is stored with sequence 2 within period type 30.
        assertEquals(2, rows("epml_exchangerateplan", "number", "R02").get(0).get("sequence"));
    }

    @Test
    public void savingTheGridReplacesThePlansRatesOfThePeriod() throws Exception {
        // Row 1 is added with currencies but no rate, and the first save is rejected. A period-end
        // rate is then set and the second save goes through.
        HostRunner runner = open(ExchangeRateListPlugin.class, "epml_exchangeratelist", "set:periodtype=30", "set:period=311", "tree:51",
                "op:newentry", "set:scurrency[1]=CNY", "set:tcurrency[1]=USD", "item:btn_save", "set:periodend[1]=0.14", "item:btn_save");
        // The message counts rows from 1, so row index 1 is reported as row 2.
        assertEquals("第2行请输入至少一种汇率。", messages(runner).get(0));
        // Rate 55 disappears after the save, which shows the grid replaced the plan's earlier
        // rates for the period.
        assertNull(MemoryStore.find("epml_exchangerate", 55));
        // compareTo ignores scale, while BigDecimal.equals would treat 0.14 and 0.140 as
        // different.
        assertEquals(0, new BigDecimal("0.14").compareTo((BigDecimal) rows("epml_exchangerate", "scurrency", "CNY").get(0).get("periodend")));
        assertEquals("保存汇率方案R01成功。", messages(runner).get(1));
    }

    @Test
    public void rateExportWritesTheRatesAndImportReplacesThem() throws Exception {
        // The export is read back from sheet 0 of the first download.
        Sheet sheet = download(open(ExchangeRateListPlugin.class, "epml_exchangeratelist", "set:periodtype=30", "set:period=311", "tree:51", "item:export"), 0);
        assertEquals("periodend", sheet.getRow(0).getCell(2).getStringCellValue());
        // Row 0 is the header row, and cells are read as strings, so the rate is compared as the
        // text "7.1".
        assertEquals("7.1", sheet.getRow(2).getCell(2).getStringCellValue());
        HostRunner runner = withParams(ExchangeRateImportPlugin.class, "epml_exchangerateimport", "periodId=311", "exchangePlanId=51");
        runner.play("upload:attachmentpanelap=examples/rates.xls");
        runner.play("click:btnok");
        assertEquals(2, rows("epml_exchangerate", "rateplan", 51L).size());
        // The import also removes the old rate 55, keeping only the two rows from the file.
        assertNull(MemoryStore.find("epml_exchangerate", 55));
        assertEquals("导入成功。", parentMessage(runner));
    }

    @Test
    public void rateImportSkipsABlankRowBetweenRates() throws Exception {
        // The temporary copy is deleted when the JVM exits.
        File file = File.createTempFile("rates", ".xls");
        file.deleteOnExit();
        // try-with-resources closes both the workbook and the output stream, so the copy is
        // complete before it is uploaded.
        try (Workbook workbook = WorkbookFactory.create(new File("examples/rates.xls")); FileOutputStream out = new FileOutputStream(file)) {
            // Row 3 is moved down one place so a blank row sits between the rates in the copy.
            workbook.getSheetAt(0).shiftRows(3, 3, 1);
            workbook.getSheetAt(0).removeRow(workbook.getSheetAt(0).getRow(3));
            workbook.write(out);
        }
        HostRunner runner = withParams(ExchangeRateImportPlugin.class, "epml_exchangerateimport", "periodId=311", "exchangePlanId=51");
        runner.play("upload:attachmentpanelap=" + file.getPath());
        runner.play("click:btnok");
        // The import still yields the same two rates as the unmodified file.
        assertEquals(2, rows("epml_exchangerate", "rateplan", 51L).size());
        assertEquals("导入成功。", parentMessage(runner));
    }

    @Test
    public void orgPlanOffersMemberMapsWithPeriodRangesAndSavesUniqueNumbers() throws Exception {
        HostRunner runner = open(OrgStructEditPlugin.class, "epml_effarc_plan", "set:model=61", "f7:membermap");
        // Model 61 has no period mapping, so opening the member-map picker only shows the mapping
        // message.
        assertEquals("请先到【EPM数据管理】-集成服务-成员映射维护所选目标体系的会计期间映射。", messages(runner).get(0));
        runner.play("set:model=60");
        runner.play("f7:membermap");
        // With model 60, the picker is filtered to member map 70.
        assertEquals("[id in [70]]", ((ListShowParameter) runner.getView().getShownForms().get(0)).getListFilterParameter().getQFilters().toString());
        runner.play("set:number=P01");
        runner.play("click:btnok");
        // Index 1 is used because the mapping message from model 61 is still at index 0.
        assertEquals("编码已存在，请重新输入。", messages(runner).get(1));
        runner.play("set:number=P03");
        runner.play("click:btnok");
        // The saved plan takes Entity as its org dimension.
        assertEquals("Entity", rows("epml_effarc_plan", "number", "P03").get(0).get("orgdim"));
    }

    @Test
    public void orgPlansInUseByAScenarioAreNotDeleted() throws Exception {
        HostRunner runner = open(OrgStructListPlugin.class, "epml_effarc_plan", "select:80", "item:btn_delete");
        // Plan 80 is used by a scenario, so its deletion is refused.
        assertEquals("所选架构方案已被情景使用，不能删除。", messages(runner).get(0));
        runner.play("select:81");
        runner.play("item:btn_delete");
        runner.play("confirm:yes");
        assertNull(MemoryStore.find("epml_effarc_plan", 81));
        // Plan 81 is deleted after the confirmation, while plan 80 stays in the store.
        assertTrue(MemoryStore.find("epml_effarc_plan", 80) != null);
    }
}
