/*
 * Runs the query analysis forms on a fresh store loaded from examples/analytics.json or from a
 * data file the test supplies. These are the plan picker, plan list, log and exported-file lists,
 * export settings, designer, function editor, save-as dialog and result list. Most tests go
 * through run, which hands options and events to RunnerTestSupport.play: the leading --key value
 * pairs open the form and everything after them is played as events. Many forms are opened with
 * --parent epdm_analysis_tools so they can write back to, or read from, the workbench view. The
 * checks read messages, list rows, shown forms, downloads, return data and MemoryStore rows.
 */
package kd.epm.epdm.formplugin.analytics;

import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.formplugin.RunnerTestSupport;
import org.junit.Test;

/**
 * The query analysis screens on the README's data, examples/analytics.json.
 */
public class AnalyticsJobsTest {

    static final String DATA = "examples/analytics.json";

    /**
     * Options must come before events, because play takes leading arguments that start with -- two
     * at a time and plays everything after them as events.
     */
    static HostRunner run(String form, Class<?> plugin, String... optionsAndEvents) throws Exception {
        return RunnerTestSupport.play(DATA, plugin.getName(), form, optionsAndEvents);
    }

    static List<String> messages(HostRunner runner) {
        return runner.getView().getMessages();
    }

    static List<List<Object>> rows(HostRunner runner) {
        // Each list row becomes its values minus the first one, in the row map's order, and
        // assertions compare these lists directly.
        return ((BillList) runner.getView().getControl("billlistap")).getRows().stream()
                .map(row -> Arrays.asList(row.values().toArray()).subList(1, row.size())).collect(Collectors.toList());
    }

    @Test
    public void planPickerShowsOnlyThePlansOfTheSharedFilter() throws Exception {
        // Opened without any plug-in, the analysis picker's filter is expected to allow only plans
        // 9801, 9803, 9804 and 9805.
        HostRunner runner = RunnerTestSupport.openOn(DATA, "--form", "epdm_analysis_tools");
        runner.play("f7:analysis");
        ListShowParameter f7 = (ListShowParameter) runner.getView().getShownForms().get(0);
        assertEquals("[id in [9801, 9803, 9804, 9805]]", f7.getListFilterParameter().getQFilters().toString());
    }

    @Test
    public void logListLinksItsExportedFilesToTheirDetail() throws Exception {
        // Selecting log 9851 and clicking resfile opens the file detail form with the log id as
        // its pkid parameter.
        HostRunner runner = run("epdm_analysis_log", EpdmAnalysisLogListPlugin.class, "select:9851", "link:resfile");
        assertEquals(Arrays.asList("QA01", "导出文件详情"), rows(runner).get(0));
        assertEquals("epdm_analysis_resfile", runner.getView().getShownForms().get(0).getFormId());
        assertEquals(9851L, (long) runner.getView().getShownForms().get(0).getCustomParam("pkid"));
    }

    @Test
    public void resfileListsTheFilesAndDownloadsOnlyThoseStillKept() throws Exception {
        // This export of plan 9801 writes a log row and a download; count 5 is far below the
        // 600000 that forces CSV in the export settings test.
        HostRunner export = run("epdm_analysis_exsetting", EpdmAnalysisExSettingPlugin.class, "--parent", "epdm_analysis_tools", "--param", "pkId=9801",
                "--param", "pageId=p1", "--param", "limit=int:1000", "--param", "count=int:5", "op:btnok");
        // The test takes the third QA01 log row as the one written by the export.
        Object logId = MemoryStore.select("epdm_analysis_log", new QFilter("anumber", "=", "QA01").toArray(), null).get(2).get("id");
        // HostRunner.start is called directly rather than openOn, so the store still holds the
        // export's rows.
        HostRunner runner = HostRunner.start("--plugin", EpdmAnalysisResfilePlugin.class.getName(), "--form", "epdm_analysis_resfile", "--param", "pkid=" + logId);
        // Clicking act on the first entry row gives expire 0 and the same download list as the
        // export.
        runner.play("cell:entryentity=act[0]");
        assertEquals("0", runner.getView().getModel().getEntryEntity("entryentity").get(0).getString("expire"));
        assertEquals(export.getView().getDownloads(), runner.getView().getDownloads());
        // Log 9851's first file shows expire 1 and its second row shows a dash for created;
        // clicking act then gives no download.
        HostRunner expired = HostRunner.start("--plugin", EpdmAnalysisResfilePlugin.class.getName(), "--form", "epdm_analysis_resfile", "--param", "pkid=9851");
        expired.play("cell:entryentity=act[0]");
        List<DynamicObject> files = expired.getView().getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("a.xlsx", "1", "-"), Arrays.asList(files.get(0).getString("filename"), files.get(0).getString("expire"), files.get(1).getString("created")));
        assertTrue(expired.getView().getDownloads().isEmpty());
    }

    @Test
    public void planListPicksAPlanForTheWorkbenchOrOpensTheDesigner() throws Exception {
        // With a parent workbench, a link on plan 9801 sets the parent's analysis value and closes
        // the list view.
        HostRunner pick = run("epdm_analysis", EpdmQueryAnalysisListPlugin.class, "--parent", "epdm_analysis_tools", "select:9801", "link:number");
        assertEquals(9801L, ((DynamicObject) pick.getView().getParentView().getModel().getValue("analysis")).getLong("id"));
        assertTrue(((FormView) pick.getView()).isClosed());
        // Without a parent, modify on plan 9803 opens the full designer with the save parameter
        // set to true.
        HostRunner modify = run("epdm_analysis", EpdmQueryAnalysisListPlugin.class, "select:9803", "op:modify");
        assertEquals("epdm_analyticsdesign_full", modify.getView().getShownForms().get(0).getFormId());
        assertEquals(true, modify.getView().getShownForms().get(0).getCustomParam("save"));
    }

    @Test
    public void exportSettingsForceCsvForLargeResultsAndExportWithThePrecision() throws Exception {
        // Count 600000 forces format csv, precision 12 is refused with the 0 to 10 range message,
        // and the second OK, with precision 2, produces the one download.
        HostRunner runner = run("epdm_analysis_exsetting", EpdmAnalysisExSettingPlugin.class, "--parent", "epdm_analysis_tools", "--param", "pkId=9801",
                "--param", "pageId=p1", "--param", "limit=int:1000", "--param", "count=int:600000", "set:precision=12", "op:btnok", "set:precision=2", "op:btnok");
        assertEquals("csv", runner.getView().getModel().getValue("format"));
        assertEquals("精度只能在0到10之间。", messages(runner).get(0));
        String url = runner.getView().getDownloads().get(0);
        List<String> lines = Files.readAllLines(Paths.get(java.net.URI.create(url)), StandardCharsets.UTF_8);
        // Headers are labels and rows come in descending amount; the amounts above a thousand are
        // quoted because their separator is a comma, while 560.00 is not.
        assertEquals(Arrays.asList("单号,组织,金额", "S004,A02,\"2,300.00\"", "S001,A01,\"1,200.50\"", "S003,A01,560.00"), lines);
    }

    @Test
    public void csvExportQuotesATextWithALineBreak() throws Exception {
        // One sales row whose number holds an escaped line break; swapping single quotes for
        // double quotes makes the text valid JSON.
        java.nio.file.Path data = Files.createTempFile("analytics-break", ".json");
        Files.write(data, "{'table:t_qa_sales': [{'fid': 4, 'fnumber': 'S004\\nB', 'forg': 'A02', 'famount': 2300.0}]}".replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        HostRunner runner = run("epdm_analysis_exsetting", EpdmAnalysisExSettingPlugin.class, "--data", data.toString(), "--parent", "epdm_analysis_tools",
                "--param", "pkId=9801", "--param", "pageId=p1", "--param", "limit=int:1000", "--param", "count=int:5", "set:format=csv", "set:precision=2", "op:btnok");
        String csv = new String(Files.readAllBytes(Paths.get(java.net.URI.create(runner.getView().getDownloads().get(0)))), StandardCharsets.UTF_8);
        // The number with the newline is quoted as a whole field, and the amount is quoted for its
        // comma.
        assertTrue(csv, csv.contains("\n\"S004\nB\",A02,\"2,300.00\"\n"));
    }

    @Test
    public void workbenchDoesNotOpenWithoutTheLicence() throws Exception {
        // Focusing data model 9701 is expected to mark the view as refused to open and to show no
        // form.
        HostRunner runner = run("epdm_analysis_tools", EpdmQueryAnalysisPlugin.class, "tree:treeviewap_datamodel=9701");
        assertTrue(((FormView) runner.getView()).isOpenRefused());
        assertTrue(runner.getView().getShownForms().isEmpty());
    }

    @Test
    public void saveAsCopiesThePlanAsAFormalOne() throws Exception {
        HostRunner runner;
        // User 2 is set only around the run and cleared in finally, so a failing run cannot leave
        // it set; the copy's creatorid of 2 comes from it.
        System.setProperty("host.userId", "2");
        try {
            runner = run("epdm_analysis_info", EpdmQueryAnalysisSavePlugin.class, "--parent", "epdm_analysis_tools", "--param", "id=9801",
                    "--param", "save_other=true", "op:btnok");
        } finally {
            System.clearProperty("host.userId");
        }
        // Save-as is expected to write a plan numbered QA01_copy with status 2 and to return its
        // id, while plan 9801 keeps its name.
        Map<String, Object> copy = MemoryStore.select("epdm_analysis", new QFilter("number", "=", "QA01_copy").toArray(), null).get(0);
        assertEquals("2", copy.get("status"));
        assertEquals(2L, copy.get("creatorid"));
        assertEquals(copy.get("id"), ((Map<?, ?>) ((FormView) runner.getView()).getReturnData()).get("id"));
        assertEquals("大额销售", stored("epdm_analysis", 9801L, "name"));
    }

    @Test
    public void designerSavesThePlanAndWantsAField() throws Exception {
        HostRunner runner = run("epdm_analyticsdesign_full", QueryDesignerFullPlugin.class, "--parent", "epdm_analysis_tools", "--param", "analysis=9801",
                "--param", "save=true", "--param", "limit=int:1000", "op:btnok");
        // The return data holds the limit and the plan id; a designer opened with no plan only
        // shows the message asking for a query field.
        assertEquals("{limit=1000, id=9801}", String.valueOf(((FormView) runner.getView()).getReturnData()));
        HostRunner empty = run("epdm_analyticsdesign_full", QueryDesignerFullPlugin.class, "--parent", "epdm_analysis_tools", "op:btnok");
        assertEquals("请选择查询字段。", messages(empty).get(0));
    }

    @Test
    public void functionEditorReturnsACheckedExpression() throws Exception {
        // $row comes back in the return data; of three OKs, the bare IF template is refused for
        // unset arguments, the unclosed quote is refused, and the full expression is returned with
        // returntype null.
        HostRunner runner = run("epdm_analysis_func", QueryDesignerFuncPlugin.class, "--parent", "epdm_analyticsdesign_full",
                "--param", "fields=[{'field':'famount','label':'金额'}]", "--param", "$row=2", "set:field=f_big", "tree:funcstreeviewap=IF", "op:btnok",
                "set:script=IF(famount > 1000,'大)", "op:btnok", "set:script=IF(famount > 1000,'大','小')", "op:btnok");
        assertEquals(Arrays.asList("表达式还有必填参数未配置。", "表达式IF(famount > 1000,'大)的括号或引号不匹配。"), messages(runner));
        assertEquals("{field=f_big, $row=2, returntype=null, script=IF(famount > 1000,'大','小')}", String.valueOf(((FormView) runner.getView()).getReturnData()));
    }

    @Test
    public void resultListShowsThePlansRowsUpToItsSize() throws Exception {
        HostRunner runner = run("epdm_result_view", QueryResultViewListPlugin.class, "--parent", "epdm_analysis_tools", "--param", "analysisId=9801",
                "--param", "pageId=p1", "--param", "size=int:2", "--param", "widthDef=false");
        // Size 2 caps the list at two rows, numbered from 1, in descending amount, with amounts
        // shown at ten decimals.
        assertEquals("[[1, S004, A02, 2300.0000000000], [2, S001, A01, 1200.5000000000]]", rows(runner).toString());
        runner.play("filter:famount>2000");
        assertEquals("[[1, S004, A02, 2300.0000000000]]", rows(runner).toString());
        // The filter famount > 2000 leaves only S004 and is also kept in the parent's page cache,
        // where QueryDesignerControlHelper reads it.
        assertEquals("[famount > 2000]", Arrays.toString(QueryDesignerControlHelper.getListQFilters(runner.getView().getParentView().getPageCache())));
        runner.play("filter:famount>much");
        // A non-numeric filter value on a numeric field is refused with a message naming the field
        // and the value.
        assertEquals("字段famount的过滤值much不是数值。", messages(runner).get(0));
        HostRunner func = run("epdm_result_view", QueryResultViewListPlugin.class, "--data", "src/test/resources/analytics-func.json", "--parent", "epdm_analysis_tools",
                "--param", "analysisId=9806", "--param", "pageId=p1", "--param", "size=int:2", "--param", "widthDef=false");
        // For plan 9806 in analytics-func.json, the message echoes the function expression it
        // refused.
        assertEquals("函数表达式配置错误：forg; drop table t_qa_sales。", messages(func).get(0));
        // page 2 of 25 rows: of a data table's plan (9806), of a combined model's not deployed (9807)
        for (String plan : new String[]{"9806", "9807"}) {
            HostRunner pages = run("epdm_result_view", QueryResultViewListPlugin.class, "--data", "src/test/resources/data/analytics-pages.json", "--parent",
                    "epdm_analysis_tools", "--param", "analysisId=" + plan, "--param", "pageId=p1", "--param", "size=int:100", "--param", "widthDef=false", "page:2");
            // Page 2 starting at row 21 means pages hold 20 rows here, even though size is 100.
            assertEquals("[21, M21]", rows(pages).get(0).toString());
        }
        // a filter only rows past the list's first page pass: those rows show, with their values
        HostRunner late = run("epdm_result_view", QueryResultViewListPlugin.class, "--data", "src/test/resources/data/analytics-pages.json", "--parent",
                "epdm_analysis_tools", "--param", "analysisId=9806", "--param", "pageId=p1", "--param", "size=int:100", "--param", "widthDef=false", "filter:fnumber>M20");
        // Rows M21 to M25 are numbered 1 to 5 here, so filtered rows are numbered from the start.
        assertEquals("[[1, M21], [2, M22], [3, M23], [4, M24], [5, M25]]", rows(late).toString());
    }

    @Test
    public void resultListPagesTheRowsItIsGiven() throws Exception {
        // Twenty-five rows, R1 to R25, built as a single-quoted JSON array and passed as the rows
        // parameter.
        String given = java.util.stream.IntStream.rangeClosed(1, 25).mapToObj(i -> "{'单号':'R" + i + "'}").collect(Collectors.joining(",", "[", "]"));
        HostRunner runner = run("epdm_result_view", QueryResultViewListPlugin.class, "--parent", "epdm_analysis_tools", "--param", "analysisId=9801",
                "--param", "pageId=p1", "--param", "size=int:100", "--param", "widthDef=false", "--param", "rows=" + given, "page:2");
        // Page 2 holds R21 to R25 with numbers 21 to 25, so unfiltered numbering carries on across
        // pages.
        assertEquals("[[21, R21], [22, R22], [23, R23], [24, R24], [25, R25]]", rows(runner).toString());
    }

    @Test
    public void planListPublishesAndRefusesADeleteWithoutItsPermission() throws Exception {
        // Deploying 9801 sets isdeploy and adds a success message, while deploying 9804 is refused
        // with the undeployed combined model message.
        HostRunner runner = run("epdm_analysis", ViewAnalysisListPlugin.class, "--app", "epdm", "select:9801", "op:deploy", "select:9804", "op:deploy");
        assertEquals(true, stored("epdm_analysis", 9801L, "isdeploy"));
        assertEquals(Arrays.asList("发布数据服务成功。", "查询方案QA04的数据模型是未部署的组合模型，不支持此操作。"), messages(runner));
        System.setProperty("host.userId", "2");
        try {
            // As user 2, deleting 9803 is refused for lack of permission, the list still shows it
            // as its second row, and the store keeps it.
            HostRunner denied = run("epdm_analysis", ViewAnalysisListPlugin.class, "--app", "epdm", "select:9803", "op:btndelete");
            assertEquals("无“查询方案”的“删除”权限，请联系管理员。", messages(denied).get(0));
            assertEquals(Arrays.asList("QA02", "张三的查询"), rows(denied).get(1));
            assertFalse(MemoryStore.select("epdm_analysis", new QFilter("id", "=", 9803L).toArray(), null).isEmpty());
        } finally {
            System.clearProperty("host.userId");
        }
    }
}
