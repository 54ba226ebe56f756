/*
 * Runs the real-time check job handler in the runner's task mode with a parameter file, then
 * checks the task's reported status and data and the summary rows the job stored. The data helper
 * joins a task's status and data entries with a space, so one prefix assertion covers both.
 */
package kd.epm.epdm.formplugin.check;

import static kd.epm.epdm.formplugin.check.CheckRunSupport.rows;
import static kd.epm.epdm.formplugin.check.CheckRunSupport.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.formplugin.check.task.RealTimeJobCheckHandler;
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
        // Both the entity A01 and the difference come from the first epml_chksum_s01 row whose
        // billno starts with CK1. BigDecimal equality includes scale, so a stored 50.00 would not
        // equal the expected 50.
        assertEquals(Arrays.asList("A01", new BigDecimal("50")), Arrays.asList(rows("epml_chksum_s01", new QFilter("billno", "like", "CK1%")).get(0).get("fentity"),
                rows("epml_chksum_s01", new QFilter("billno", "like", "CK1%")).get(0).get("diffamount")));
    }
}
