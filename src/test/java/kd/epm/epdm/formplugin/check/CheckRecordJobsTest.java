/*
 * Exercises the check record screens through CheckRunSupport, which opens each form on
 * examples/check.json with examples/checkrun.json as extra data. Most tests play the shared
 * SELECTION, then press buttons and close dialogs. They check report rows, messages and the stored
 * values of sum and detail records. The report-query test instead captures what a report run
 * prints to the console and reads the row count from that text.
 */
package kd.epm.epdm.formplugin.check;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;
import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static kd.epm.epdm.formplugin.check.CheckRunSupport.open;
import static kd.epm.epdm.formplugin.check.CheckRunSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.formplugin.check.record.AccountBalanceListPlugin;
import kd.epm.epdm.formplugin.check.record.CheckBalanceComputeLogListPlugin;
import kd.epm.epdm.formplugin.check.record.CheckCollectionConfigPlugin;
import kd.epm.epdm.formplugin.check.record.CheckDetailReportQueryPlugin;
import kd.epm.epdm.formplugin.check.record.CheckDetailReportShowListPlugin;
import kd.epm.epdm.formplugin.check.record.CheckSumReportShowListPlugin;
import org.junit.Test;

/**
 * The check record screens: the check sum report with its check run, the detail report with its
 * confirmation, the report data query, balances, the compute logs of checks and the collection dialog.
 */
public class CheckRecordJobsTest {

    /**
     * Shared selection of scenario 801, period 311, the cash check type and org node 602. It is
     * played in this order right after the form opens.
     */
    private static final String[] SELECTION = {"set:checkscenario=801", "set:period=311", "set:checktype=cash", "tree:602"};

    @Test
    public void checkReplacesTheOwnOrgsRecordsWithOneOfItsVouchersAgainstTheCounterparty() throws Exception {
        HostRunner runner = open(CheckSumReportShowListPlugin.class, "epml_checkreport", SELECTION);
        ReportList report = runner.getView().getControl("reportlistap");
        assertEquals(2, report.getReportModel().getRowCount());
        runner.play("item:btn_check");
        // The check only finishes when its task callback dialog closes, and only then does the
        // success message appear.
        runner.play("closed:check_task_closeback");
        assertTrue(runner.getView().getMessages().contains("对账执行成功。"));
        // After the check, CK0002 is the only billno matching CK0%, which shows that the run
        // replaced the org's earlier records.
        assertEquals(Arrays.asList("CK0002"), rows("epml_chksum_s01", new QFilter("billno", "like", "CK0%")).stream().map(row -> row.get("billno")).collect(Collectors.toList()));
        assertEquals(2, report.getReportModel().getRowCount());
        // Row 1 shows own amount 1200 and counterparty amount 1150, and the difference column
        // holds 1200 - 1150 = 50.
        assertEquals(Arrays.asList(new BigDecimal("1200"), new BigDecimal("1150"), new BigDecimal("50")), Arrays.asList(report.getReportModel().getRowData(1).get("myamount"),
                report.getReportModel().getRowData(1).get("opamount"), report.getReportModel().getRowData(1).get("diffamount")));
        runner.play("select:1");
        runner.play("link:billno");
        FormShowParameter workbench = runner.getView().getShownForms().get(runner.getView().getShownForms().size() - 1);
        // The workbench is the last form shown, and it receives the selected row's id as checkId.
        assertEquals(Arrays.asList("epml_checkdiffprocess", report.getReportModel().getRowData(1).get("id")), Arrays.asList(workbench.getFormId(), (Object) workbench.getCustomParam("checkId")));
    }

    @Test
    public void sumReportUnconfirmsARecordAndItsRowsDroppingTheirCheckNumbers() throws Exception {
        HostRunner runner = open(CheckSumReportShowListPlugin.class, "epml_checkreport", SELECTION);
        // Detail 8611 gets a check number and a manual confirm type directly in the store, so the
        // unconfirm can be seen clearing them.
        MemoryStore.find("epml_chkdetail_s01", 8611).put("chknumber", "CHK0009");
        MemoryStore.find("epml_chkdetail_s01", 8611).put("confirmtype", "manual");
        runner.play("select:2");
        runner.play("item:btn_unaudit");
        // After unconfirm, the check number is null while the confirm type is the empty string;
        // the two fields are cleared differently.
        assertEquals(Arrays.asList("unConfirm", null, ""), Arrays.asList(stored("epml_chkdetail_s01", 8611, "checkstatus"),
                stored("epml_chkdetail_s01", 8611, "chknumber"), stored("epml_chkdetail_s01", 8611, "confirmtype")));
    }

    @Test
    public void detailReportConfirmsTheSelectedRowsWithTheDifferenceType() throws Exception {
        // The first click on the 560 difference button has no rows selected and yields the
        // select-a-row message. The second click, after rows 1 and 2 are selected and doBatchAudit
        // is closed, confirms them.
        HostRunner runner = open(CheckDetailReportShowListPlugin.class, "epml_checkdetaillist_new", Arrays.asList("--param", "scenarioId=801", "--param", "periodId=311",
                "--param", "checkType=cash"), "tree:602", "item:btn_diff_560", "select:1,2", "item:btn_diff_560", "closed:doBatchAudit");
        assertEquals(Arrays.asList("请至少选择一行进行操作。", "处理成功。"), runner.getView().getMessages().subList(0, 2));
        // The detail rows take the confirm status and difference type 560, and their sum record
        // 862 is confirmed with a confirmed amount of 800.
        assertEquals(Arrays.asList("confirm", 560L, "confirm", new BigDecimal("800")), Arrays.asList(stored("epml_chkdetail_s01", 8621, "checkstatus"),
                stored("epml_chkdetail_s01", 8622, "diff"), stored("epml_chksum_s01", 862, "checkstatus"), stored("epml_chksum_s01", 862, "myconfamount")));
    }

    @Test
    public void reportQueryJoinsTheDetailRowsToTheirRecordsOnlyForAVerifiedQuery() throws Exception {
        // The third line of the printed output carries the row count. A verified query joins 4
        // rows, while the same query without isVerifyQuery gives 0.
        assertEquals("4 rows", report("--param", "isVerifyQuery=1").split("\n")[2].trim());
        assertEquals("0 rows", report().split("\n")[2].trim());
    }

    /**
     * Runs the detail report query plug-in on the example data and returns everything it printed.
     * The extra arguments are appended after the base ones.
     */
    private static String report(String... verify) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // The capture stream is UTF-8 with autoflush, and the bytes are decoded with the same
        // charset below so the Chinese text survives.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            String[] args = {"--data", "examples/checkrun.json", "--report", CheckDetailReportQueryPlugin.class.getName(), "--param", "queryParam=@@examples/checkreport.param"};
            // The array is grown by the length of verify and the extras are copied in after the
            // base arguments; with no extras, the base arguments run alone.
            String[] all = Arrays.copyOf(args, args.length + verify.length);
            System.arraycopy(verify, 0, all, args.length, verify.length);
            openOn("examples/check.json", all);
        } finally {
            System.setOut(console);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void balancesAreComputedFromTheVouchersOfThePeriod() throws Exception {
        // The extra balance data file is passed as an option before the shared selection events
        // are played.
        HostRunner runner = open(AccountBalanceListPlugin.class, "epml_blancemodeltmpl", Arrays.asList("--data", "src/test/resources/check-balance.json"), SELECTION);
        assertEquals("P7", ((BillList) runner.getView().getControl("billlistap")).getRows().get(0).get("fproject"));
        runner.play("item:btn_genbalance");
        runner.play("closed:balance_task_closeback");
        assertEquals("余额计算执行成功。", runner.getView().getMessages().get(0));
        // The balance computed for entity A01 ends at 1200.
        assertEquals(new BigDecimal("1200"), rows("epml_checkbalance", new QFilter("fentity", "=", "A01")).get(0).get("fendingbalance_s"));
        // The list still shows one row after the computation.
        assertEquals(1, ((BillList) runner.getView().getControl("billlistap")).getRows().size());
    }

    @Test
    public void computeLogsOfChecksOnlyAreListed() throws Exception {
        HostRunner runner = open(CheckBalanceComputeLogListPlugin.class, "epml_balance_computelog");
        // No events are played; the single listed row is the check batch.
        assertEquals("CK-A01-2026-01", ((BillList) runner.getView().getControl("billlistap")).getRows().get(0).get("batchno"));
        assertEquals(1, ((BillList) runner.getView().getControl("billlistap")).getRows().size());
    }

    @Test
    public void collectionDialogReturnsTheTaskWithItsParametersOnceAllAreGiven() throws Exception {
        HostRunner runner = open(CheckCollectionConfigPlugin.class, "epml_checkcollection", Arrays.asList("--param", "id=950"),
                "click:btnok", "set:param_value[0]=2026-01", "set:param_value[1]=A01", "click:btnok");
        assertEquals("period：参数赋值不能为空。", runner.getView().getMessages().get(0));
        // The returned map holds the task id plus one entry per parameter, each keyed by field and
        // operator.
        assertEquals("{id=950, fperiod_eq=2026-01, fentity_in=A01}", ((FormView) runner.getView()).getReturnData().toString());
    }
}
