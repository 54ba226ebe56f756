/*
 * Drives the run-detail report form, its detail query and the mapping-detail form over the fixture
 * data in examples/di.json. detail and mapping start a HostRunner through RunnerTestSupport.play
 * with fixed parameters followed by the events to replay, and report fetches the report list
 * control so tests can count its rows. The query test loads MemoryStore itself, because it calls
 * ReportList.query directly without a runner. It then changes one parameter at a time to show how
 * each filter changes the result.
 */
package kd.epm.epdm.formplugin.di;

import static kd.epm.epdm.formplugin.RunnerTestSupport.play;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.report.ReportList;
import kd.bos.runner.HostRunner;
import org.junit.Test;

/**
 * A scheme run's details on examples/di.json: its imported, converted and exported rows, and the mappings
 * that made a converted row.
 */
public class DIExecuteJobsTest {

    private static final String DATA = "examples/di.json";

    /**
     * Every run detail opens with batch B001 and scheme 7801; the caller's events are appended
     * after these fixed arguments, so the options come before the events in the array handed to
     * play.
     */
    private static HostRunner detail(String... events) throws Exception {
        String[] args = {"--param", "batNo=B001", "--param", "epdm_discheme=7801"};
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(Arrays.asList(events));
        return play(DATA, DIExecuteDetailPlugin.class.getName(), "epdm_diexecutedetail", all.toArray(new String[0]));
    }

    private static ReportList report(HostRunner runner) {
        return runner.getView().getControl("reportlistap");
    }

    /**
     * exeid, matchdataid, modelId and busmodelId are wrapped in escaped quotes, while app is
     * passed bare.
     */
    private static HostRunner mapping(String matchDataId) throws Exception {
        return play(DATA, DIMappingDetailPlugin.class.getName(), "epdm_dimappingdetail", "--param", "exeid=\"7811\"",
                "--param", "matchdataid=\"" + matchDataId + "\"", "--param", "modelId=\"7001\"", "--param", "busmodelId=\"0\"", "--param", "app=cm");
    }

    @Test
    public void runDetailShowsEachStepAndViewsTheMappingsOfOneConvertedRow() throws Exception {
        // The first btn_look runs with no row selected and must raise the prompt to pick a
        // converted row; only after select:1 does the second btn_look open the mapping form, so
        // the order of events decides what is asserted below.
        HostRunner runner = detail("tab:tabap=tabpageap1", "item:btn_look", "select:1", "item:btn_look");
        assertEquals("请选择一条转换的数据。", runner.getView().getMessages().get(0));
        assertEquals(4, report(runner).getTotalRecords());
        FormShowParameter shown = runner.getView().getShownForms().get(0);
        assertEquals("epdm_dimappingdetail", shown.getFormId());
        // Row 1 of the step report carries match data 50001, which the opened form receives
        // together with run 7811.
        assertEquals("50001", shown.getCustomParam("matchdataid"));
        assertEquals("7811", shown.getCustomParam("exeid"));
    }

    @Test
    public void linkFromAnExportedRowShowsTheConvertedRowsOfItsTrace() throws Exception {
        // Same pattern on the export tab: btn_link without a selection gives the prompt, then
        // btn_link after select:1 reloads the report with three rows, the second carrying trace
        // 50009.
        HostRunner runner = detail("tab:tabap=tabpageap2", "item:btn_link", "select:1", "item:btn_link");
        assertEquals("请选择数据。", runner.getView().getMessages().get(0));
        assertEquals(3, report(runner).getTotalRecords());
        assertEquals("50009", report(runner).getReportModel().getRowData(1).getString("ftraceid"));
    }

    @Test
    public void detailQueryReadsTheRunsRowsOfTheStepWithItsConditionOrColumnFilterAndNoneWithoutARun() throws Exception {
        // MemoryStore is cleared and reloaded from the file because the query runs directly rather
        // than through play.
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        ReportQueryParam param = new ReportQueryParam();
        Map<String, Object> custom = param.getCustomParam();
        custom.put("executeId", "7811");
        custom.put("curStep", "step2");
        custom.put("database", "epm");
        custom.put("extendstable", "t_di_sc01");
        custom.put("extendstable_cp", "t_di_sc01_cp");
        custom.put("columnNames", Arrays.asList("fmatchingstatus", "faccount_s", "faccount_t"));
        custom.put("nameLable", new java.util.HashMap<>());
        custom.put("fieldTypeMap", new java.util.HashMap<>());
        // otherFilter is an SQL fragment added to the query; with fmatchingstatus = '0' only the
        // row of account 1003 remains.
        custom.put("otherFilter", " and fmatchingstatus = '0'");
        List<ReportColumn> columns = new ArrayList<>();
        List<Map<String, Object>> rows = ReportList.query(DIExecutDetailQuery.class.getName(), param, columns);
        assertEquals(1, rows.size());
        assertEquals("1003", rows.get(0).get("faccount_s"));
        // The columns list starts empty and is filled by the query; its first column follows the
        // first name in columnNames.
        assertEquals("fmatchingstatus", columns.get(0).getFieldKey());
        custom.put("otherFilter", "");
        // With otherFilter emptied, the same single row is reached through a table header filter
        // on the matching status column instead.
        param.getFilter().getTableHeadFilterItems().add(new FilterItemInfo("__matchingstatus__0", "=", "失败"));
        rows = ReportList.query(DIExecutDetailQuery.class.getName(), param, new ArrayList<>());
        assertEquals(1, rows.size());
        assertEquals("1003", rows.get(0).get("faccount_s"));
        // Without executeId the query returns no rows, even though the header filter is still set.
        custom.remove("executeId");
        assertEquals(0, ReportList.query(DIExecutDetailQuery.class.getName(), param, new ArrayList<>()).size());
    }

    @Test
    public void mappingDetailShowsEachMappingOfTheRowOrSaysThereIsNone() throws Exception {
        // Row 50002 has two mappings; row 50003 has none, and the form then writes the not-found
        // text into mappingtype of the first entry row.
        HostRunner runner = mapping("50002");
        assertEquals(2, runner.getView().getModel().getEntryEntity("entryentity").size());
        assertEquals("科目->科目", runner.getView().getModel().getValue("mappingtype", 1));
        assertEquals("in(1002,1012)", runner.getView().getModel().getValue("srcnumber", 1));
        assertEquals("1002", runner.getView().getModel().getValue("targnumber", 1));
        runner = mapping("50003");
        assertEquals("未查询到关联的映射数据。", runner.getView().getModel().getValue("mappingtype", 0));
    }
}
