/*
 * Checks the trace entry form and the common trace list against examples/trace.json. openList puts
 * the TraceCommonPlugin and epdm_trace_common options in front of any extra params, while the
 * entry tests open TraceMainPlugin directly through openOn. The asserts read shown-form
 * parameters, messages, control state and the exported workbook.
 */
package kd.epm.epdm.formplugin.trace;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.form.FormShowParameter;
import kd.bos.runner.HostRunner;
import org.junit.Test;

/**
 * The trace entry form and the common trace list over a data model's table.
 */
public class TraceJobsTest {

    private static final String DATA = "examples/trace.json";

    private static HostRunner openList(String... params) throws Exception {
        // The array holds the four fixed options first, then a copy of the caller's params.
        String[] options = new String[4 + params.length];
        System.arraycopy(new String[]{"--plugin", TraceCommonPlugin.class.getName(), "--form", "epdm_trace_common"}, 0, options, 0, 4);
        System.arraycopy(params, 0, options, 4, params.length);
        return openOn(DATA, options);
    }

    @Test
    public void entryOpensTheTracePageWithTheTaskPeriodAndClosesWithIt() throws Exception {
        HostRunner runner = openOn(DATA, "--plugin", TraceMainPlugin.class.getName(), "--form", "epdm_trace_main",
                "--param", "tarDatamodelNumber=t_demo_sales", "--param", "etlTaskNumber=SALES_COLLECT",
                "--param", "tarFields={\"fentity\":[\"E1\"],\"dataField\":[\"fperiod\",\"fentity\"]}");
        FormShowParameter page = runner.getView().getShownForms().get(0);
        // Model number t_demo_sales resolves to id 501. The field value map keeps fentity from
        // tarFields and adds fperiod with 2026-12.
        assertEquals(501L, (long) page.getCustomParam("epdm_datamodel_id"));
        assertEquals("{\"fentity\":[\"E1\"],\"fperiod\":[\"2026-12\"]}", page.getCustomParam("epdm_datamodel_fieldvalue").toString());
        // Closing the trace page also closes the entry form.
        runner.play("closed:epdm_trace_common");
        assertTrue(runner.getView().isClosed());
    }

    @Test
    public void anUnknownModelIsReportedAndItsPageCannotExport() throws Exception {
        HostRunner main = openOn(DATA, "--plugin", TraceMainPlugin.class.getName(), "--param", "tarDatamodelNumber=t_none");
        // The entry form's error text is passed on to the list, which shows it as a message and
        // disables export.
        String error = main.getView().getShownForms().get(0).getCustomParam("epdm_datamodel_errormsg");
        HostRunner list = openList("--param", "epdm_datamodel_errormsg=" + error);
        assertEquals("数据模型t_none不存在。", list.getView().getMessages().get(0));
        assertEquals(Boolean.FALSE, list.getView().getEnabled("export"));
    }

    @Test
    public void aRowOnALaterPageTracesToTheBalanceItWasSavedFrom() throws Exception {
        HostRunner runner = openList("--param", "epdm_datamodel_id=501");
        // Row 2 on page 1 has no link to the balance model, so tracing it is refused.
        runner.play("select:2");
        runner.play("item:tracebalance");
        assertEquals("当前数据模型与余额模型不存在关联关系，无法联查。", runner.getView().getMessages().get(0));
        runner.play("page:2");
        runner.play("select:21");
        runner.play("item:tracebalance");
        FormShowParameter trace = runner.getView().getShownForms().get(0);
        // Row 21 on page 2 traces to t_epm_balance and passes that row's entity E2 and end balance
        // 2200.
        assertEquals("t_epm_balance", trace.getCustomParam("tarDatamodelNumber"));
        Map<?, ?> fields = trace.getCustomParam("tarFields");
        assertEquals("E2", fields.get("fentity"));
        assertEquals(2200L, ((Number) fields.get("fendbalance")).longValue());
    }

    @Test
    public void exportWritesTheTracedRowsToAnExcelFile() throws Exception {
        HostRunner runner = openList("--param", "epdm_datamodel_id=501", "--param", "epdm_datamodel_fieldvalue={\"fperiod\":[\"2026-12\"]}");
        runner.play("op:export");
        try (InputStream in = Files.newInputStream(Paths.get(new URI(runner.getView().getDownloads().get(0))));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // getLastRowNum is zero-based, so 13 means a header row plus 13 data rows. The
            // header's column 3 is 金额, and row 1, column 1 holds the period 2026-12.
            assertEquals(13, sheet.getLastRowNum());
            assertEquals("金额", sheet.getRow(0).getCell(3).getStringCellValue());
            assertEquals("2026-12", sheet.getRow(1).getCell(1).getStringCellValue());
        }
    }
}
