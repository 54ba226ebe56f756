/*
 * Tests the balance forms on a fresh store loaded from examples/balance.json, each opened under
 * the epml app. These cover the balance list and its traces, compute plans with their period
 * dialog and scheduled tasks, compute logs and delete retries, initial periods and the ledger tree
 * and list. Tests often change store rows after opening, through MemoryStore.load or by editing a
 * found row, so the change is in place before the events that read it. Checks read messages, the
 * last shown form, entry rows, epdm_balance rows of source type D, compute logs, scheduled tasks,
 * plain SQL tables and exported workbooks.
 */
package kd.epm.epdm.formplugin.balance;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;
import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.business.balance.BalanceComputeLogHelper;
import org.junit.After;
import org.junit.Test;

/**
 * Balances: the list, compute plans and their tasks, compute logs and traces, initial periods, ledgers.
 */
public class BalanceJobsTest {

    private static final String DATA = "examples/balance.json";

    /**
     * Puts plug-in, form and --app epml ahead of the extra options, so every form here opens under
     * epml on the balance data.
     */
    private static HostRunner open(Class<?> plugin, String form, String... options) throws Exception {
        String[] args = new String[6 + options.length];
        System.arraycopy(new String[]{"--plugin", plugin.getName(), "--form", form, "--app", "epml"}, 0, args, 0, 6);
        System.arraycopy(options, 0, args, 6, options.length);
        return openOn(DATA, args);
    }

    private static FormShowParameter lastShown(HostRunner runner) {
        // Shown forms build up in order, so the last entry is the form opened by the latest event.
        List<FormShowParameter> shown = runner.getView().getShownForms();
        return shown.get(shown.size() - 1);
    }

    private static List<Map<String, Object>> balances(String entity, String period) {
        // Balances of one org and period with sourcetype D, ordered by account, which the compute
        // tests read as computed results.
        return MemoryStore.select("epdm_balance", new QFilter("entity", "=", entity).and("period", "=", period).and("sourcetype", "=", "D").toArray(), "account");
    }

    @After
    public void signOut() {
        System.clearProperty("host.userId");
    }

    @Test
    public void balanceListTracesComputedBalancesToTheirComputeAndOthersToVouchers() throws Exception {
        HostRunner runner = open(EPMDBalanceListPlugin.class, "epdm_balance");
        // Tracing with nothing selected only gives a message; computed row 912 opens the compute
        // trace and row 920 opens the voucher trace.
        runner.play("op:btn_search");
        assertEquals("请选择一行记录进行操作。", runner.getView().getMessages().get(0));
        runner.play("select:912");
        runner.play("op:btn_search");
        assertEquals("epml_balance_computetrace", lastShown(runner).getFormId());
        runner.play("select:920");
        runner.play("op:btn_search");
        assertEquals("epdm_vouchertrace", lastShown(runner).getFormId());
    }

    @Test
    public void balanceListShowsTheUserOnlyTheRowsAndAmountsOfTheModelsRules() throws Exception {
        System.setProperty("host.userId", "2");
        HostRunner runner = open(EPMDBalanceListPlugin.class, "epdm_balance");
        // The data permission rules are loaded after opening and apply on the page:1 reload: the
        // org rule leaves one row, and the value-less fendbalance rule blanks countendbalance.
        MemoryStore.load("{'epdm_dataperm':[{'user':2,'datamodel':1003,'field':'fentity','values':['A02']},{'user':2,'datamodel':1003,'field':'fendbalance'}]}");
        runner.play("page:1");
        List<Map<String, Object>> rows = ((BillList) runner.getView().getControl("billlistap")).getRows();
        assertEquals(1, rows.size());
        assertEquals("", rows.get(0).get("countendbalance"));
    }

    @Test
    public void computeTraceShowsTheVouchersAndTheBalancesItBuiltOn() throws Exception {
        HostRunner runner = open(EPMLBalanceComputeTracePlugin.class, "epml_balance_computetrace", "--param", "id=912");
        DynamicObjectCollection vouchers = runner.getView().getModel().getEntryEntity("entryentity_voucher");
        DynamicObjectCollection history = runner.getView().getModel().getEntryEntity("entryentity_balance_his");
        assertEquals("V0004", vouchers.get(0).get("vch_number"));
        // Compute 912's history rows are of types A, B and C over 2024-12, 2025-12 and 2026-01,
        // with an ending balance of 6200 in the last.
        assertEquals("2024-12 A,2025-12 B,2026-01 C", history.stream().map(row -> row.get("his_fperiod") + " " + row.get("type")).collect(Collectors.joining(",")));
        // compareTo is used because BigDecimal.equals also compares scale, so 6200 and 6200.00
        // would differ.
        assertEquals(0, new BigDecimal("6200").compareTo((BigDecimal) history.get(2).get("his_fendbalance")));
    }

    @Test
    public void computeLogShowsItsSubmitInfoAndOpensItsTask() throws Exception {
        // Viewing log 801 read-only gives 23 submit-info rows; row 11 holds an SQL text with
        // placeholders, and opening row 19 shows a bill whose pk is the string 100900.
        HostRunner runner = open(EPMLBalanceComputeLogEditPlugin.class, "epml_balance_computelog", "--pk", "801", "--status", "VIEW");
        DynamicObjectCollection rows = runner.getView().getModel().getEntryEntity("entryentity_submitinfo");
        assertEquals(23, rows.size());
        assertEquals("fentity = ? and fperiod in (?, ?, ?)", rows.get(11).get("content"));
        runner.play("row:entryentity_submitinfo=19");
        assertEquals("100900", ((BillShowParameter) lastShown(runner)).getPkId());
    }

    @Test
    public void deletionIsRetriedOnlyForTheLatestLogOfAnOrgNotComputing() throws Exception {
        HostRunner runner = open(EPMLBalanceComputeLogListPlugin.class, "epml_balance_computelog");
        // Log 805, a status C compute for org 2, is added after opening; delete retry is then
        // tried on 803, 804 and 802 in that order.
        MemoryStore.load("{'epml_balance_computelog':[{'id':805,'accountorg':2,'period':311,'batchno':'CK','biztype':'2','status':'C','createtime':'2026-02-05 10:00:00'}]}");
        for (String log : new String[]{"803", "804", "802"}) {
            runner.play("select:" + log);
            runner.play("op:delretry");
        }
        // The test expects one refusal for a log that is not the latest and one because A02 is
        // computing, with 803 ending in delstatus D, 802 in C, and balance 913 removed.
        assertEquals("只允许操作最近一次执行的日志。", runner.getView().getMessages().get(0));
        assertEquals("组织A02正在计算余额，请稍后再试。", runner.getView().getMessages().get(1));
        assertNull(MemoryStore.find("epdm_balance", 913L));
        assertEquals("C", stored("epml_balance_computelog", 802, "delstatus"));
        assertEquals("D", stored("epml_balance_computelog", 803, "delstatus"));
    }

    @Test
    public void onePlanComputesThePeriodsAndOrgsChosenInItsDialog() throws Exception {
        HostRunner runner = open(EPMLBalancePlanListPlugin.class, "epml_balance_plan");
        // Adds target model 601 on table t_copy, with fid as primary key and preset fields 81 to
        // 83, plus a row already in t_copy for A01 in 2026-02.
        MemoryStore.load("{'epdm_dm':[{'id':601,'number':'t_copy','fields':[{'id':6011,'field':'fid','isprimarykey':true}]}],'epdm_dm_preset':[{'id':81,'datamodel':601,'field':'fentity'},"
                + "{'id':82,'datamodel':601,'field':'fperiod'},{'id':83,'datamodel':601,'field':'famount'},{'id':97,'datamodel':1003,'field':'fendbalance'}],"
                + "'table:t_copy':[{'fid':1,'fentity':'A01','fperiod':'2026-02','famount':1.0,'fsourcetype':'A','fbatchno':'X'}]}");
        Map<String, Object> plan = MemoryStore.find("epml_balance_plan", 701);
        // The plan row is edited in the store directly: saveas on, target 601, and source columns
        // 92, 91 and 97 mapped to target fields 81, 82 and 83.
        plan.put("saveas", true);
        plan.put("tarmodel", 601L);
        plan.put("mapping_entries", Arrays.asList(mapping(92, 81), mapping(91, 82), mapping(97, 83)));
        runner.play("select:701");
        runner.play("op:btn_compute");
        assertEquals(701L, (long) lastShown(runner).getCustomParam("planId"));
        // The period dialog returns periods 311 to 312 and org 2 (A01); the compute then reports
        // one org and two periods and writes two logs whose batch numbers contain -A01-.
        runner.play("closed:CallBack_PeriodSet={'planId':701,'periodstart':311,'periodend':312,'accountorg':{'2':'A01'}}");
        runner.play("closed:CallBack_BalanceCompute");
        assertEquals("方案PLAN01：1个组织、2个期间的余额计算完成。", runner.getView().getMessages().get(0));
        List<Map<String, Object>> february = balances("A01", "2026-02");
        // February's computed end balances, in account order, are 6700 and 2700.
        assertEquals(0, new BigDecimal("6700").compareTo((BigDecimal) february.get(0).get("countendbalance")));
        assertEquals(0, new BigDecimal("2700").compareTo((BigDecimal) february.get(1).get("countendbalance")));
        assertEquals(2, MemoryStore.select("epml_balance_computelog", new QFilter("batchno", "like", "%-A01-%").toArray(), null).size());
        // t_copy is read with plain SQL on the epm route; two 2026-02 rows are expected, the
        // largest being 6700 with source type D and a batch number ending in -A01-2026-02.
        List<Map<String, Object>> copied = DB.query(new DBRoute("epm"), "select famount, fsourcetype, fbatchno from t_copy where fperiod = '2026-02' order by famount desc", null, DB::rows);
        assertEquals(2, copied.size());
        assertEquals(0, new BigDecimal("6700").compareTo((BigDecimal) copied.get(0).get("famount")));
        assertTrue("D".equals(copied.get(0).get("fsourcetype")) && copied.get(0).get("fbatchno").toString().endsWith("-A01-2026-02"));
    }

    @Test
    public void aComputeThatBreaksOffIsLoggedAsFailedAndLeavesTheOrgFree() throws Exception {
        HostRunner runner = open(EPMLBalancePlanListPlugin.class, "epml_balance_plan");
        // Target model 601 now names table t_gone and has no fields; the compute against it is
        // expected to log status D and leave org 2 not reported as computing.
        MemoryStore.load("{'epdm_dm':[{'id':601,'number':'t_gone','fields':[]}],'epdm_dm_preset':[{'id':81,'datamodel':601,'field':'fentity'},{'id':82,'datamodel':601,'field':'fperiod'}]}");
        Map<String, Object> plan = MemoryStore.find("epml_balance_plan", 701);
        plan.put("saveas", true);
        plan.put("tarmodel", 601L);
        plan.put("mapping_entries", Arrays.asList(mapping(92, 81), mapping(91, 82)));
        runner.play("select:701");
        runner.play("op:btn_compute");
        runner.play("closed:CallBack_PeriodSet={'planId':701,'periodstart':311,'periodend':311,'accountorg':{'2':'A01'}}");
        runner.play("closed:CallBack_BalanceCompute");
        List<Map<String, Object>> logs = MemoryStore.select("epml_balance_computelog", new QFilter("batchno", "like", "%-A01-%").toArray(), null);
        assertEquals("D", logs.get(0).get("status"));
        assertFalse(BalanceComputeLogHelper.existComputingOrg(Arrays.asList(2L)).isPresent());
    }

    private static Map<String, Object> mapping(long src, long tar) {
        // One mapping entry from a source column id to a target column id, in the shape the plan's
        // mapping_entries hold.
        Map<String, Object> row = new java.util.HashMap<>();
        row.put("src_column", src);
        row.put("tar_column", tar);
        return row;
    }

    @Test
    public void manyPlansComputeTogetherAndAPlanWithAComputingOrgFails() throws Exception {
        HostRunner runner = open(EPMLBalancePlanListPlugin.class, "epml_balance_plan");
        // Two plans are computed in one go with no period callback played; PLAN02's failure
        // message is prefixed with the operation name, A01's 2026-01 balances are written, and
        // A0101 gets none.
        runner.play("select:701,702");
        runner.play("op:btn_compute");
        runner.play("closed:CallBack_BalanceCompute");
        assertEquals("余额计算: 方案PLAN02：组织A02正在计算余额，请稍后再试。", runner.getView().getMessages().get(0));
        assertEquals(2, balances("A01", "2026-01").size());
        assertTrue(balances("A0101", "2026-01").isEmpty());
    }

    @Test
    public void planEditorComputesASavedPlanOverTheOrgsOfItsFilters() throws Exception {
        HostRunner runner = open(EPMLBalancePlanEditPlugin.class, "epml_balance_plan", "--pk", "701");
        runner.play("op:btn_compute_immediately");
        // Computing saved plan 701 right away leaves a completed task whose params name periods
        // 311 to 312 and org 2.
        assertEquals("{\"plans\":[{\"planId\":701,\"periodstart\":311,\"periodend\":312,\"orgs\":[2]}]}", MemoryStore.select("sch_task", new QFilter("status", "=", "COMPLETED").and("name", "=", "余额计算").toArray(), "id desc").get(0).get("params"));
        runner.play("closed:CallBack_BalanceCompute");
        runner.play("set:name=改名");
        runner.play("op:btn_compute_immediately");
        // After an unsaved rename the compute is refused with a message to save first; after
        // saving, three balance compute tasks are expected in total.
        assertEquals(Arrays.asList("方案PLAN01：1个组织、2个期间的余额计算完成。", "请保存方案后再计算。"), runner.getView().getMessages());
        runner.play("op:save");
        runner.play("op:btn_compute_immediately");
        assertEquals(3, MemoryStore.select("sch_task", new QFilter("name", "=", "余额计算").toArray(), null).size());
        runner = open(EPMLBalancePlanEditPlugin.class, "epml_balance_plan", "--status", "ADDNEW");
        runner.play("f7:schedule");
        // On a new plan with no name, the schedule picker is refused with a message asking for a
        // name.
        assertEquals("请输入名称。", runner.getView().getMessages().get(0));
    }

    @Test
    public void periodDialogStartsFromThePlanThenFromWhatTheUserChose() throws Exception {
        HostRunner runner = open(EPMLBalancePeriodSetPlugin.class, "epml_balance_periodset", "--param", "planId=701");
        // Opened for plan 701, the dialog starts with period end 312 from the plan; after picking
        // orgs 2 and 3, the returned map ties each id to its number.
        assertEquals(312L, runner.getView().getModel().getDataEntity().getDynamicObject("periodend").getPkValue());
        runner.play("set:accountorg=[2,3]");
        runner.play("op:btnok");
        Map<?, ?> returned = (Map<?, ?>) runner.getView().getReturnData();
        assertEquals("{2=A01, 3=A02}", returned.get("accountorg").toString());
        // A second open without clearing the store shows the two orgs picked before; with
        // periodstart cleared, the period-end picker asks for a start period.
        HostRunner again = HostRunner.start("--plugin", EPMLBalancePeriodSetPlugin.class.getName(), "--form", "epml_balance_periodset", "--app", "epml", "--param", "planId=701");
        assertEquals(2, ((List<?>) again.getView().getModel().getValue("accountorg")).size());
        again.play("set:periodstart=null");
        again.play("f7:periodend");
        assertEquals("请选择开始期间。", again.getView().getMessages().get(0));
    }

    @Test
    public void initialPeriodIsSavedForThePickedOrgsAndThoseBelowThem() throws Exception {
        HostRunner runner = open(EPMLBalanceInitPeriodEditPlugin.class, "epml_balance_initp");
        // Period 312 and orgs 2 and 3 are picked through their show fields; orgrange 2 also brings
        // in A0101, giving three 2026-02 rows and one add log entry.
        for (String event : new String[]{"click:periodshow", "closed:periodshow=[312]", "click:entityshow", "closed:entityshow=[2,3]", "set:orgrange=2", "op:btnok"}) {
            runner.play(event);
        }
        List<Object> orgs = MemoryStore.select("epml_balance_initp", new QFilter("period", "=", "2026-02").toArray(), "entity").stream()
                .map(row -> row.get("entity")).collect(Collectors.toList());
        assertEquals("[A01, A0101, A02]", orgs.toString());
        assertEquals("新增", MemoryStore.select("bos_log_operation", null, null).get(0).get("opname"));
    }

    @Test
    public void initialPeriodListShowsNamesAndAddsInAModal() throws Exception {
        HostRunner runner = open(EPMLBalanceInitPeriodListPlugin.class, "epml_balance_initp");
        // The first list row, after its leading value, shows the org name, the period name and the
        // period type.
        assertEquals("[华南, 2026年1月, 月]", ((BillList) runner.getView().getControl("billlistap")).getRows().get(0).values().stream().skip(1).collect(Collectors.toList()).toString());
        // New opens a form whose close callback id is btn_new, and closing it is expected to log a
        // reload of billlistap.
        runner.play("op:btn_new");
        assertEquals("btn_new", lastShown(runner).getCloseCallBack().getActionId());
        assertTrue(runner.play("closed:btn_new").stream().anyMatch(line -> line.startsWith("billlistap shows")));
    }

    @Test
    public void ledgerTreeAddsADataTableModelAndOpensItsList() throws Exception {
        // the contract ledger's model is numbered apart from its table
        HostRunner runner = open(EPMLBalanceQueryTreePlugin.class, "epml_balance_querytree", "--data", "src/test/resources/data/ledger-table.json");
        // Model 503 is refused because its data table does not exist; model 502 adds a second
        // ledger query row, logs the add and opens the epml_ledger_contract list.
        runner.play("op:catalog_add");
        runner.play("closed:datamodel=[503]");
        assertEquals("数据模型“草稿台账”的数据表不存在。", runner.getView().getMessages().get(0));
        runner.play("op:catalog_add");
        runner.play("closed:datamodel=[502]");
        assertEquals(2, MemoryStore.select("epml_balance_query", null, null).size());
        assertEquals("台账模型“合同台账”，新增成功。", MemoryStore.select("bos_log_operation", null, null).get(0).get("opdescription"));
        assertEquals("epml_ledger_contract", ((ListShowParameter) lastShown(runner)).getBillFormId());
        // For unknown task 9999, the failure message is found on the first page this view opened,
        // not on the tree view itself.
        runner.play("op:btn_collection");
        runner.play("closed:btn_collection={'id':9999}");
        assertEquals("编码：，采集任务启动失败：任务不存在。", runner.getView().getPages().iterator().next().getMessages().get(0));
    }

    @Test
    public void ledgerListExportsTheRowsAndFieldsTheUserMaySee() throws Exception {
        System.setProperty("host.userId", "2");
        // As user 2, exporting ledger 502 after confirming gives a sheet with last row index 2, a
        // header and two rows, and a header of 3 cells.
        HostRunner runner = open(EPMLBalanceQueryListPlugin.class, "epml_ledger_contract", "--param", "dataModelId=502");
        runner.play("op:btn_export");
        runner.play("confirm:yes");
        try (InputStream in = Files.newInputStream(Paths.get(new URI(runner.getView().getDownloads().get(0))));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            assertEquals(2, workbook.getSheetAt(0).getLastRowNum());
            assertEquals(3, workbook.getSheetAt(0).getRow(0).getLastCellNum());
        }
    }
}
