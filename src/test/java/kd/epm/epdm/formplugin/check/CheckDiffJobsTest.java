/*
 * Opens the reconciliation workbench plugin on examples/checkdiff.json for records 863, 864 and
 * 999. It checks what confirming, unconfirming, saving and automatic matching write to the detail
 * table epml_chkdetail_s01 and the summary table epml_chksum_s01. The workbench helper fixes
 * scenario 801 and template 523, so only the record id and the event script vary between tests.
 * The two unconfirmed grids are counted on the main view. The confirmed grid conentryentity lives
 * on the first page of the view, so it is counted there.
 */
package kd.epm.epdm.formplugin.check;

import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static kd.epm.epdm.formplugin.check.CheckRunSupport.open;
import static kd.epm.epdm.formplugin.check.CheckRunSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.formplugin.check.record.CheckDiffProcessPlugin;
import org.junit.Test;

/**
 * The reconciliation workbench on CK0003 (examples/checkdiff.json over the check runs' data): its grids of
 * unconfirmed rows (A01's 500 and 80 against A02's 500 and 60) and its tab of confirmed ones (100 each, CHK0001);
 * and on CK0004, confirmed (200 each, CHK0002).
 */
public class CheckDiffJobsTest {

    private static final String DETAIL = "epml_chkdetail_s01";

    /**
     * The argument list is passed to CheckRunSupport.open ahead of the events, and it replaces
     * that helper's default data file.
     */
    private static HostRunner workbench(long checkId, String... events) throws Exception {
        return open(CheckDiffProcessPlugin.class, "epml_checkdiffprocess", Arrays.asList("--data", "examples/checkdiff.json",
                "--param", "checkId=" + checkId, "--param", "scenarioId=801", "--param", "checkTmplId=523"), events);
    }

    /**
     * Counts entries in the model's entry entity, so it follows rows added or removed by
     * operations, not only what is drawn.
     */
    private static int rowCount(FormView page, String entry) {
        return page.getModel().getEntryEntity(entry).size();
    }

    @Test
    public void workbenchOfARecordNoLongerStoredSaysItWasDeleted() throws Exception {
        // Record 999 is not in the data, so opening shows exactly one message asking to refresh
        // the report list.
        HostRunner runner = workbench(999);
        assertEquals(Arrays.asList("数据已被删除，请刷新对账报告列表后重试。"), runner.getView().getMessages());
    }

    @Test
    public void auditConfirmsTheSelectedRowsWhoseDebitEqualsCredit() throws Exception {
        // One row is picked on each side and audited. Both details become confirm with a shared
        // chknumber, and 8632 is marked manual. 600 in myconfamount matches the 100 already
        // confirmed plus the 500 rows chosen. Each unconfirmed grid then keeps one row and the
        // confirmed grid shows four.
        HostRunner runner = workbench(863, "row:myentryentity=0", "row:opentryentity=0", "item:btn_audit");
        assertEquals("确认成功。", runner.getView().getMessages().get(0));
        assertEquals(Arrays.asList("confirm", "confirm", "manual"), Arrays.asList(stored(DETAIL, 8631, "checkstatus"), stored(DETAIL, 8632, "checkstatus"),
                stored(DETAIL, 8632, "confirmtype")));
        assertEquals(stored(DETAIL, 8631, "chknumber"), stored(DETAIL, 8632, "chknumber"));
        assertEquals(new BigDecimal("600"), stored("epml_chksum_s01", 863, "myconfamount"));
        assertEquals(Arrays.asList(1, 1, 4), Arrays.asList(rowCount(runner.getView(), "myentryentity"), rowCount(runner.getView(), "opentryentity"),
                rowCount(runner.getView().getPages().iterator().next(), "conentryentity")));
    }

    @Test
    public void confirmedTabSendsTheSelectedCheckNumbersToThePageToUnconfirm() throws Exception {
        // The first unaudit, with nothing selected, gives only the prompt. After row 1 is
        // selected, both details of that check number go back to unConfirm and 8642 loses its
        // chknumber.
        HostRunner runner = workbench(864, "item:btn_unaudit", "row:conentryentity=1", "item:btn_unaudit");
        assertEquals(Arrays.asList("请先选择已确认的数据后再操作反确认。", "反确认成功。"), runner.getView().getMessages());
        assertEquals(Arrays.asList("unConfirm", "unConfirm", null), Arrays.asList(stored(DETAIL, 8641, "checkstatus"), stored(DETAIL, 8642, "checkstatus"),
                stored(DETAIL, 8642, "chknumber")));
        assertEquals(Arrays.asList(1, 0), Arrays.asList(rowCount(runner.getView(), "myentryentity"), rowCount(runner.getView().getPages().iterator().next(), "conentryentity")));
    }

    @Test
    public void auditRefusesUnbalancedRowsButLeavesRowsOfADifferenceTypeOutOfTheBalance() throws Exception {
        // Debit 80 against credit 500 is refused and 8633 stays unconfirmed. On a fresh workbench,
        // giving row 1 a my_diff of 560 lets that row alone be confirmed, and 560 is stored as its
        // diff.
        HostRunner runner = workbench(863, "row:myentryentity=1", "row:opentryentity=0", "item:btn_audit");
        assertEquals(Arrays.asList("勾选数据中未标注差异类型的借方未确认金额80.00与贷方未确认金额500.00不相等，不可确认。"), runner.getView().getMessages());
        assertEquals("unConfirm", stored(DETAIL, 8633, "checkstatus"));
        workbench(863, "set:my_diff[1]=560", "row:myentryentity=1", "item:btn_audit");
        assertEquals(Arrays.asList("confirm", 560L), Arrays.asList(stored(DETAIL, 8633, "checkstatus"), stored(DETAIL, 8633, "diff")));
    }

    @Test
    public void saveStoresNewAndChangedRowsDropsDeletedOnesAndSumsTheRecordAgain() throws Exception {
        // Row index 2 is reported as the third row, and a blank project on it stops the save.
        HostRunner runner = workbench(863, "item:btn_addlinemy", "row:myentryentity=2", "click:my_faccount", "closed:baseEntity_my_faccount=[402]",
                "set:my_fdebitlocal[2]=10", "set:my_fproject[2]=", "item:btn_save");
        assertEquals("请填写我方第3行项目。", runner.getView().getMessages().get(0));
        // The second run adds an op-side row with account 404 and credit 20, deletes op row 1
        // (detail 8634), and saves. The new detail is stored with sourceid -1 and dseq 7, and the
        // summary is recomputed to opamount 620 and diffamount 60.
        runner = workbench(863, "item:btn_addlineop", "row:opentryentity=2", "click:op_faccount", "closed:baseEntity_op_faccount=[404]",
                "set:op_fcreditlocal[2]=20", "row:opentryentity=1", "item:btn_deletelineop", "item:btn_save");
        List<Map<String, Object>> added = rows(DETAIL, new QFilter("sourceid", "=", -1L));
        assertEquals(Arrays.asList("2202", new BigDecimal("20"), "A02", 7), Arrays.asList(added.get(0).get("faccount"), added.get(0).get("amount"),
                added.get(0).get("fentity"), added.get(0).get("dseq")));
        assertTrue(rows(DETAIL, new QFilter("id", "=", 8634L)).isEmpty());
        assertEquals(Arrays.asList(new BigDecimal("620"), new BigDecimal("60")), Arrays.asList(stored("epml_chksum_s01", 863, "opamount"),
                stored("epml_chksum_s01", 863, "diffamount")));
    }

    @Test
    public void autoCheckConfirmsOnlyRowsOfEqualAmountsTogether() throws Exception {
        // Only 8631 and 8632 are matched, under one check number with confirmtype auto, and 8633
        // and 8634 stay unconfirmed. A second run finds nothing left, so its message is the second
        // one.
        HostRunner runner = workbench(863, "item:btn_autocheck");
        assertEquals("自动对账完成。", runner.getView().getMessages().get(0));
        assertEquals(Arrays.asList("confirm", "auto", "unConfirm", "unConfirm"), Arrays.asList(stored(DETAIL, 8632, "checkstatus"), stored(DETAIL, 8632, "confirmtype"),
                stored(DETAIL, 8633, "checkstatus"), stored(DETAIL, 8634, "checkstatus")));
        assertNotNull(stored(DETAIL, 8631, "chknumber"));
        assertEquals(stored(DETAIL, 8631, "chknumber"), stored(DETAIL, 8632, "chknumber"));
        runner.play("item:btn_autocheck");
        assertEquals("无可以自动对账的明细数据。", runner.getView().getMessages().get(1));
    }
}
