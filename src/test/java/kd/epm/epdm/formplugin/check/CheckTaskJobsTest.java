package kd.epm.epdm.formplugin.check;

import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static kd.epm.epdm.formplugin.check.CheckRunSupport.rows;
import static kd.epm.epdm.formplugin.check.CheckRunSupport.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.formplugin.check.task.RealTimeJobBalanceHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobCheckHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobDetailAuditHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobElimHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobElimPushEntryHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobEnableHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobExportHandler;
import org.junit.Test;

/**
 * The check tasks, run by the runner's task mode with the parameters their helpers build.
 */
public class CheckTaskJobsTest {

    private static String data(Map<String, Object> task) {
        return task.get("status") + " " + task.get("data");
    }

    @Test
    public void checkTaskChecksEachPairOfOrgsOnce() throws Exception {
        assertTrue(data(task(RealTimeJobCheckHandler.class, "checkparam=@examples/checkparam.param")).startsWith("COMPLETED {\"count\":1,\"successCount\":1"));
        assertEquals(Arrays.asList("A01", new BigDecimal("50")), Arrays.asList(rows("epml_chksum_s01", new QFilter("billno", "like", "CK1%")).get(0).get("fentity"),
                rows("epml_chksum_s01", new QFilter("billno", "like", "CK1%")).get(0).get("diffamount")));
    }

    @Test
    public void balanceTaskComputesABalanceForEachOrgAndCounterparty() throws Exception {
        assertTrue(data(task(RealTimeJobBalanceHandler.class, "checkparam=@examples/checkparam.param")).startsWith("COMPLETED {\"count\":2"));
        assertEquals(new BigDecimal("-1150"), rows("epml_checkbalance", new QFilter("fentity", "=", "A02")).get(0).get("fendingbalance"));
    }

    @Test
    public void elimTaskEliminatesTheRecordsOfAssignedPlans() throws Exception {
        assertTrue(data(task(RealTimeJobElimHandler.class, "elimparam=@examples/elimparam.param")).startsWith("COMPLETED {\"count\":1,\"successCount\":1"));
        assertEquals("G01", rows("epml_elimrecord_s01", new QFilter("checkrecord", "=", 861L)).get(0).get("belongorg"));
    }

    @Test
    public void withdrawalHandsThePushedEntriesBackAndTellsTheUser() throws Exception {
        assertTrue(data(task(RealTimeJobElimPushEntryHandler.class, "param=@examples/pushentry.param")).startsWith("COMPLETED {\"count\":1"));
        assertEquals("0", stored("epml_elimrecord_s01", 990, "pushstatus"));
        assertEquals("撤回抵销分录完成，共成功撤回1条，执行日志：无。", rows("epml_notice", null).get(0).get("content"));
    }

    @Test
    public void detailAuditConfirmsTheRows() throws Exception {
        task(RealTimeJobDetailAuditHandler.class, "sceneId=801", "diffId=560", "isAudit=true", "detailIds=[8621]");
        assertEquals(Arrays.asList("confirm", new BigDecimal("800"), new BigDecimal("750")), Arrays.asList(stored("epml_chkdetail_s01", 8621, "checkstatus"),
                stored("epml_chksum_s01", 862, "myconfamount"), stored("epml_chksum_s01", 862, "opunconfamount")));
    }

    @Test
    public void enableTaskReportsTheScenariosThatFail() throws Exception {
        assertTrue(data(task(RealTimeJobEnableHandler.class, "pkids=[802]", "isenable=true")).contains("\"successCount\":0,\"errormsg\":\"现金流对账启用失败"));
    }

    @Test
    public void exportTaskGivesTheUrlOfTheWorkbook() throws Exception {
        assertTrue(data(task(RealTimeJobExportHandler.class, "queryParam=@examples/export.param")).contains("epml_chksum_s01.xlsx\"],\"isStop\":false,\"success\":true"));
    }
}
