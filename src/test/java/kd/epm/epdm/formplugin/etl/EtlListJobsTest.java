/*
 * Drives the ETL task list, data-model tree, run records, log, notice list, import and task edit
 * forms through HostRunner event scripts on examples/etl.json, then checks the messages shown, the
 * forms opened and the rows left in MemoryStore. Events in a script are played in order, so each
 * message list is asserted in the order the earlier events produced it. The `task` helper runs a
 * scheduled job class instead of a form and returns the sch_task row it reads afterwards, while
 * `column` reads one column of a list control.
 */
package kd.epm.epdm.formplugin.etl;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;
import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static kd.epm.epdm.formplugin.etl.EtlRunSupport.lastShown;
import static kd.epm.epdm.formplugin.etl.EtlRunSupport.messages;
import static kd.epm.epdm.formplugin.etl.EtlRunSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.list.BillList;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.formplugin.check.elim.ElimEtlRunningListPlugin;
import kd.epm.epdm.formplugin.etl.operation.AbstractEtlTaskOperation;
import kd.epm.epdm.formplugin.etl.operation.EltTaskDeployOp;
import org.junit.Test;

/**
 * The ETL lists (tasks, their tree, run records, logs, notices), the deploy operations and the import.
 */
public class EtlListJobsTest {

    /**
     * Collects the value under key from every row of the named control, in row order; the cast
     * throws ClassCastException if that control is not a BillList.
     */
    private static List<Object> column(HostRunner runner, String list, String key) {
        return ((BillList) runner.getView().getControl(list)).getRows().stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    /**
     * Builds job arguments as "--task <class name>" followed by one "--param" pair per param, so
     * one param gives {"--task", name, "--param", p} and none gives just the first two entries.
     */
    private static Map<String, Object> task(Class<?> task, String... params) throws Exception {
        String[] args = {"--task", task.getName()};
        for (String param : params) {
            // Each pass grows the array by two slots and fills them with the flag and its value.
            args = Arrays.copyOf(args, args.length + 2);
            args[args.length - 2] = "--param";
            args[args.length - 1] = param;
        }
        openOn("examples/etl.json", args);
        // Takes the last row that select returns as the run's record; with no sch_task rows at
        // all, size()-1 is -1 and get throws.
        List<Map<String, Object>> tasks = MemoryStore.select("sch_task", null, null);
        return tasks.get(tasks.size() - 1);
    }

    @Test
    public void listDeploysOneTaskToBeDeployedThroughItsJob() throws Exception {
        // Selecting two rows is refused, 9003 is refused for its status, and 9001 alone succeeds
        // only once the EtlTaskOperation close event is played.
        HostRunner runner = open(EtlTaskListPlugin.class, "epdm_etl_task", "select:9001,9002", "op:deploy_lst", "select:9003", "op:deploy_lst",
                "select:9001", "op:deploy_lst", "closed:EtlTaskOperation");
        assertEquals(Arrays.asList("系统不支持多任务部署任务，请选择一条数据进行操作。", "部署任务失败，任务状态不符合要求。", "部署任务成功。"), messages(runner));
        assertEquals("deployed", stored("epdm_etl_task", 9001, "status"));
        // Deploying task 9001 also enables the data flow stored under the same id.
        assertEquals(true, stored("iscx_data_flow", 9001, "enable"));
    }

    @Test
    public void listStartsOnlyDeployedTasksAndRecordsTheRun() throws Exception {
        // 9002 is refused as a draft; 9003 opens the start dialog, and the close event hands back
        // its id and forg_in.
        HostRunner runner = open(EtlTaskListPlugin.class, "epdm_etl_task", "select:9002", "op:startbtn", "select:9003", "op:startbtn",
                "closed:startbtn={'id':9003,'forg_in':'A01'}");
        assertEquals("当前选择的任务T02，状态为草稿，不满足执行条件。", messages(runner).get(0));
        assertEquals(Arrays.asList(9003L), runner.getView().getShownForms().get(0).getCustomParam("id"));
        // Picks the newest running record of task 9003 by "id desc"; its deployid names the data
        // stream whose state must be R.
        Map<String, Object> run = MemoryStore.select("epdm_etl_running_status", new QFilter("task", "=", 9003L).and("status", "=", "running").toArray(), "id desc").get(0);
        assertEquals("R", stored("iscx_data_stream", (Long) run.get("deployid"), "state"));
    }

    @Test
    public void treeListsTheTasksOfTheModelsUnderTheNodeClicked() throws Exception {
        // The tab switch comes before the tree click, so node 93 is read in the data-model tree
        // and only T02 is listed.
        HostRunner runner = open(EtlTreeBillPlugin.class, "epdm_etl_task", "tab:tabap=tab_datamodel", "tree:treeviewap_datamodel=93");
        assertEquals(Arrays.asList("T02"), column(runner, "billlistap", "number"));
    }

    @Test
    public void runRecordsRetryAFailedRunOnceAndOpenItsLog() throws Exception {
        // The same record is retried twice: the first retry succeeds, the second is refused
        // because the status no longer qualifies, and btn_dilog then opens the log of stream 9401.
        HostRunner runner = open(EtlRunningListPlugin.class, "epdm_etl_running_status", "select:9501", "op:retrybtn", "select:9501", "op:retrybtn",
                "op:btn_dilog");
        assertEquals(Arrays.asList("重试指令发送成功，请稍后观察任务状态。", "重试失败，任务状态不符合要求。"), messages(runner));
        assertEquals("R", stored("iscx_data_stream", 9401, "state"));
        assertEquals(9401L, (long) lastShown(runner).getCustomParam("id"));
    }

    @Test
    public void elimRunRecordsShowTheLogOfTheirPushedEntries() throws Exception {
        HostRunner runner = open(ElimEtlRunningListPlugin.class, "epdm_etl_running_stat_inh");
        // The computed pushentrieslog column has one value per run record, the third row being
        // empty.
        assertEquals(Arrays.asList("推送2条分录，失败1条。", "推送中", ""), column(runner, "billlistap", "pushentrieslog"));
    }

    @Test
    public void logShowsTheRowsOfTheRunAndDownloadsAnError() throws Exception {
        // "--param id=9401" still counts as an option because open consumes leading "--" pairs
        // before any event; the events then download an error, delete log 9611 on the second tab
        // and open a trace from row 9601.
        HostRunner runner = open(EtlTaskLogPlugin.class, "epdm_task_log", "--param", "id=9401", "select:9711", "link:error", "tab:tabap=tabpageap1",
                "select:billlistap1=9611", "item:btn_delete", "select:billlistap2=9601", "link:billlistap2=message");
        assertEquals(Arrays.asList("读取3行"), column(runner, "billlistap2", "message"));
        assertTrue(runner.getView().getDownloads().get(0).endsWith(".txt"));
        assertNull(MemoryStore.find("iscx_data_stream_log", 9611L));
        // The trace is the second shown form, and its pk_id is the selected row 9601.
        assertEquals(Arrays.asList("iscx_data_stream_trace", 9601L), Arrays.asList(runner.getView().getShownForms().get(1).getFormId(),
                (Object) runner.getView().getShownForms().get(1).getCustomParam("pk_id")));
    }

    @Test
    public void noticeListEditsOneNotice() throws Exception {
        // A single row opened through the number link gets the modify_callback close callback; two
        // rows selected for modify are refused.
        HostRunner runner = open(NoticeSendListPlugin.class, "epdm_etl_notice_send", "select:9201", "link:number", "select:9201,9202", "op:modify");
        assertEquals("modify_callback", runner.getView().getShownForms().get(0).getCloseCallBack().getActionId());
        assertEquals("请选择一行进行编辑。", messages(runner).get(0));
    }

    @Test
    public void importRefusesAnUnknownModelAndRemapsTheIdsOfAKnownOne() throws Exception {
        // Record 9801 names a model the app lacks, so parsing stops with a refusal; 9802 parses
        // and imports.
        HostRunner runner = open(EtlTaskImportFormPlugin.class, "epdm_etl_task_import", "--pk", "9801", "op:parse");
        assertEquals("“合并体系”体系在“合并管理”应用中不存在，不允许导入。", messages(runner).get(0));
        open(EtlTaskImportFormPlugin.class, "epdm_etl_task_import", "--pk", "9802", "op:parse", "op:btn_import");
        // The imported task 9901 arrives as a draft, its model references remapped to ids 60 and
        // 9101.
        assertEquals(Arrays.asList("draft", 60L, 9101L), Arrays.asList(stored("epdm_etl_task", 9901, "status"),
                MemoryStore.idOf(stored("epdm_etl_task", 9901, "modelsrc")), MemoryStore.idOf(stored("epdm_etl_task", 9901, "datamodesrc"))));
        // The existing task 9001 keeps its tobedeployed status after the import.
        assertEquals("tobedeployed", stored("epdm_etl_task", 9001, "status"));
    }

    @Test
    public void importRemapsEachTaskToItsOwnModel() throws Exception {
        // The extra data file adds two tasks, and each one is remapped to a different model, 60
        // and 61.
        open(EtlTaskImportFormPlugin.class, "epdm_etl_task_import", "--data", "src/test/resources/data/etl-import.json", "--pk", "9803",
                "op:parse", "op:btn_import");
        assertEquals(Arrays.asList(60L, 61L), Arrays.asList(MemoryStore.idOf(stored("epdm_etl_task", 9921, "modelsrc")),
                MemoryStore.idOf(stored("epdm_etl_task", 9922, "modelsrc"))));
    }

    @Test
    public void editDeployNeedsATaskToBeDeployedAndBuildsItsTargetTable() throws Exception {
        // The draft record is saved after the form opens, so the first deploy sees status draft
        // and is refused; the second save sets tobedeployed and that deploy succeeds.
        Map<String, Object> draft = new HashMap<>();
        draft.put("id", 9001L);
        draft.put("status", "draft");
        HostRunner runner = open(EtlTaskFormPlugin.class, "epdm_etl_task", "--pk", "9001", "--param", "id=9001", "--param", "number=T01");
        MemoryStore.save("epdm_etl_task", draft);
        runner.play("op:deploy");
        runner.play("closed:EtlTaskOperation");
        draft.put("status", "tobedeployed");
        MemoryStore.save("epdm_etl_task", draft);
        runner.play("op:deploy");
        runner.play("closed:EtlTaskOperation");
        assertEquals(Arrays.asList("当前任务状态为草稿，不满足部署条件。", "部署任务成功。"), messages(runner));
        assertEquals("deployed", stored("epdm_etl_task", 9001, "status"));
        // A successful deploy leaves the target table t_sales_tar with a famount column.
        assertTrue(DataModelServiceHelper.get().queryTableColumns("t_sales_tar").contains("famount"));
    }

    @Test
    public void deployJobRunsFromItsArgumentsAndFailsWithoutThem() throws Exception {
        // With an operationAgs param pointing at examples/deploy.param, the job writes a JSON
        // result that starts with OperationResult and deploys task 9001.
        assertTrue(((String) task(EltTaskDeployOp.class, "operationAgs=@examples/deploy.param").get("data")).startsWith("{\"OperationResult\":"));
        assertEquals("deployed", stored("epdm_etl_task", 9001, "status"));
        // Without params the deploy job records an error JSON, while the abstract base operation
        // records an empty object.
        assertEquals("{\"error\":\"获取执行参数失败。\"}", task(EltTaskDeployOp.class).get("data"));
        assertEquals("{}", task(AbstractEtlTaskOperation.class).get("data"));
    }
}
