/*
 * Drives the cash flow list plugin through a HostRunner opened on examples/cashflow.json. It
 * checks the formatted grid, the workbook the export offers for download, and what two closings of
 * the collection dialog write to MemoryStore. It then reopens the list as user 2 to check field
 * permissions. The user is read from the host.userId system property, so the test sets it before
 * the second open, and the @After hook clears it so later tests open as the default user.
 */
package kd.epm.epdm.formplugin.cashflow;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.list.BillList;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostRunner;
import org.junit.After;
import org.junit.Test;

/**
 * The cash flow list: data permissions, formatting, export and collection.
 */
public class CashFlowJobsTest {

    /**
     * Each call builds a new runner and view, so the second open picks up whatever user the
     * property names at that moment.
     */
    private static HostRunner openList() throws Exception {
        return openOn("examples/cashflow.json", "--plugin", EPMLCashFlowListPlugin.class.getName(), "--form", "epml_cashflow", "--app", "epdm");
    }

    @After
    public void signOut() {
        System.clearProperty("host.userId");
    }

    @Test
    public void listShowsFormattedRowsExportsThemAndStartsTheCollection() throws Exception {
        HostRunner runner = openList();
        List<Map<String, Object>> rows = ((BillList) runner.getView().getControl("billlistap")).getRows();
        assertEquals(Arrays.asList("1000.50", "", "华东", "P1"), Arrays.asList(rows.get(0).get("countamount"), rows.get(1).get("countamount"),
                rows.get(0).get("entity"), rows.get(0).get("project")));
        runner.play("op:btn_export");
        runner.play("confirm:yes");
        try (InputStream in = Files.newInputStream(Paths.get(new URI(runner.getView().getDownloads().get(0))));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            // getLastRowNum is zero-based, so 3 means four rows in the exported first sheet.
            assertEquals(3, workbook.getSheetAt(0).getLastRowNum());
        }
        runner.play("op:btn_collection");
        // The first closing carries a period and the second does not, and the stored status row
        // keeps only the period as params. The first two operation-log descriptions are then a
        // success with code CF_COLLECT and a failure with an empty code.
        runner.play("closed:btn_collection={\"id\":51,\"period\":\"2026-12\"}");
        runner.play("closed:btn_collection={\"id\":52}");
        assertEquals("{\"period\":\"2026-12\"}", MemoryStore.select("epdm_etl_running_status", null, null).get(0).get("params"));
        List<Object> logs = MemoryStore.select("bos_log_operation", null, null).stream().map(log -> log.get("opdescription")).collect(Collectors.toList());
        assertEquals("编码：CF_COLLECT，采集任务启动成功。", logs.get(0));
        assertEquals("编码：，采集任务启动失败。", logs.get(1));
        System.setProperty("host.userId", "2");
        HostRunner limited = openList();
        // As user 2 the list has two rows and its first message names countamount among the fields
        // shown empty.
        assertEquals(2, ((BillList) limited.getView().getControl("billlistap")).getRows().size());
        assertEquals("没有以下字段的查看权限，已显示为空：countamount", limited.getView().getMessages().get(0));
    }
}
