/*
 * Drives the ETL task forms over the default fixture or, through --data, other files: the task
 * wizard, its header, the run plan, value conversions, notices, and the cron, field picker, clear
 * range, data view and debug dialogs. open, messages and lastShown come from EtlRunSupport, and
 * stored from RunnerTestSupport; stored reads one field of a saved record so saves can be checked.
 * task builds the arguments that open an existing task for editing, placed before the events of
 * the test.
 */
package kd.epm.epdm.formplugin.etl;

import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static kd.epm.epdm.formplugin.etl.EtlRunSupport.lastShown;
import static kd.epm.epdm.formplugin.etl.EtlRunSupport.messages;
import static kd.epm.epdm.formplugin.etl.EtlRunSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import org.junit.Test;

/**
 * The ETL task forms: the wizard, its header, run plan, value conversions, notices and the dialogs they open.
 */
public class EtlFormJobsTest {

    /**
     * The id is passed both as the primary key and as the id parameter, with the number and
     * actType=edit; Arrays.copyOf keeps these first and the events are copied in after them.
     */
    private static String[] task(String id, String number, String... events) {
        String[] args = {"--pk", id, "--param", "id=" + id, "--param", "number=" + number, "--param", "actType=edit"};
        String[] all = Arrays.copyOf(args, args.length + events.length);
        System.arraycopy(events, 0, all, args.length, events.length);
        return all;
    }

    @Test
    public void wizardSavesACompleteTaskToBeDeployedAndOneWithGapsAsDraft() throws Exception {
        // Task 9001 is complete, so saving sets status tobedeployed and stores its params.
        HostRunner runner = open(EtlTaskFormPlugin.class, "epdm_etl_task", task("9001", "T01", "op:save"));
        assertEquals("保存成功。", messages(runner).get(0));
        assertEquals("tobedeployed", stored("epdm_etl_task", 9001, "status"));
        assertEquals("forg_in", ((List<Map<String, Object>>) stored("epdm_etl_task", 9001, "params")).get(0).get("param_number"));
        // Task 9002 has no candidate key on the target page, so it is saved as draft with that
        // reason in the message; auto_mapping then fills the mapping entries amount_x and org.
        runner = open(EtlTaskFormPlugin.class, "epdm_etl_task", task("9002", "T02", "op:save", "op:auto_mapping"));
        assertTrue(messages(runner).get(0).startsWith("保存成功，状态为[草稿]，原因如下：保存失败：目标配置页面必须指定一个/多个目标字段作为候选键。"));
        assertEquals("draft", stored("epdm_etl_task", 9002, "status"));
        assertEquals("amount_x,org", runner.getView().getModel().getEntryEntity("mapping_entries").stream()
                .map(row -> row.getString("src_column")).collect(Collectors.joining(",")));
    }

    @Test
    public void scriptButtonOpensTheEditorOfItsScript() throws Exception {
        HostRunner runner = open(EtlTaskFormPlugin.class, "epdm_etl_task", task("9001", "T01", "click:btn_open_default_script"));
        // The script editor gets env data_copy_mapping_script, and its close callback uses action
        // get_default_script.
        assertEquals("data_copy_mapping_script", lastShown(runner).getCustomParam("env"));
        assertEquals("get_default_script", lastShown(runner).getCloseCallBack().getActionId());
    }

    @Test
    public void headerRefusesATakenNumberAndCopiesATaskWithItsClearConfigs() throws Exception {
        // A new header numbered T01 clashes with the existing task; copying 9001 with iscopy=true
        // gives number T01_copy, status draft and one clear data config of its own.
        HostRunner runner = open(EtlTaskBaseFormPlugin.class, "epdm_etl_info", "--param", "actType=new", "set:number=T01", "op:save");
        assertEquals("任务编码T01已经存在。", messages(runner).get(0));
        runner = open(EtlTaskBaseFormPlugin.class, "epdm_etl_info", "--param", "actType=new", "--param", "id=9001", "--param", "iscopy=true", "op:save");
        Map<?, ?> returned = (Map<?, ?>) ((FormView) runner.getView()).getReturnData();
        assertEquals("T01_copy", returned.get("number"));
        assertEquals("draft", stored("epdm_etl_task", (Long) returned.get("id"), "status"));
        assertEquals(1, MemoryStore.select("epdm_cleardataconfig", new QFilter("collecttask", "=", returned.get("id")).toArray(), null).size());
    }

    @Test
    public void runPlanRefusesTooManyThreadsAndSavesAValidOne() throws Exception {
        // 20 lies outside the range 1 to 16 and is refused; 4 is then saved, and the form returns
        // the task id.
        HostRunner runner = open(EtlTaskRunningConfFormPlugin.class, "epdm_etl_running_conf", "--param", "id=9001", "set:max_threads=20", "op:save",
                "set:max_threads=4", "op:save");
        assertEquals("保存失败，错误信息如下：最大线程数取值区间是[1-16]。。", messages(runner).get(0));
        assertEquals(4, stored("epdm_etl_task", 9001, "max_threads"));
        assertEquals("{taskId=9001}", ((FormView) runner.getView()).getReturnData().toString());
    }

    @Test
    public void runPlanSetsAScriptTaskWhoseTimestampIsAResultFieldToBeDeployed() throws Exception {
        // With etl-script.json, task 9011 is a script task whose timestamp is a result field;
        // saving the plan alone moves it to tobedeployed.
        open(EtlTaskRunningConfFormPlugin.class, "epdm_etl_running_conf", "--data", "src/test/resources/data/etl-script.json", "--param", "id=9011", "op:save");
        assertEquals("tobedeployed", stored("epdm_etl_task", 9011, "status"));
    }

    @Test
    public void measurePickerOfAScriptTaskKeepsItsResultFields() throws Exception {
        // The measure picker receives the result fields with famount first, and api_result keeps
        // both result fields in order.
        HostRunner runner = open(EtlTaskFormPlugin.class, "epdm_etl_task", "--data", "src/test/resources/data/etl-script.json",
                "--pk", "9011", "--param", "id=9011", "--param", "number=T11", "--param", "actType=edit", "click:defaultmeasure");
        assertEquals("famount", ((List<Map<String, Object>>) lastShown(runner).getCustomParam("fieldList")).get(0).get("field"));
        assertEquals("fnumber,famount", runner.getView().getModel().getEntryEntity("api_result").stream()
                .map(row -> row.getString("result_field_name")).collect(Collectors.joining(",")));
    }

    @Test
    public void valueConversionRefusesATakenNumberAndSavesANewRule() throws Exception {
        // VC01 clashes with an existing code; saving again as VC02 stores the java class name and
        // returns the new rule's vc_id.
        HostRunner runner = open(ValueConvertFormPlugin.class, "epdm_etl_vc_form_window", "--param", "number=T01", "--param", "input=forg",
                "--param", "output=forg", "--param", "vc_number=VC02", "set:number=VC01", "set:type=java", "set:class_name=demo.OrgMap", "op:save",
                "set:number=VC02", "op:save");
        assertEquals("基础资料编码VC01重复。", messages(runner).get(0));
        Map<?, ?> returned = (Map<?, ?>) ((FormView) runner.getView()).getReturnData();
        assertEquals("demo.OrgMap", stored("epdm_etl_vc_form", (Long) returned.get("vc_id"), "class_name"));
    }

    @Test
    public void noticeNeedsAReceiverAndIsPushedToThePlatform() throws Exception {
        // The first save has no receiver and is refused. After users 1 and 2 are picked, their
        // names are stored joined by comma and space, and an iscx_notice is stored under the same
        // id with the same number.
        HostRunner runner = open(NoticeSendFormPlugin.class, "epdm_etl_notice_send", "--param", "resourceId=9102", "set:number=N03", "op:save",
                "click:ierp_user_list", "closed:select_bos_user=[1,2]", "op:save");
        assertEquals("请填写通知接收人。", messages(runner).get(0));
        Object id = ((Map<?, ?>) ((FormView) runner.getView()).getReturnData()).get("noticeId");
        assertEquals("管理员, 张三", stored("epdm_etl_notice_send", (Long) id, "ierp_user_list"));
        assertEquals("N03", stored("iscx_notice", (Long) id, "number"));
    }

    @Test
    public void noticeWhoseReceiversAreAllDeselectedNeedsAReceiver() throws Exception {
        // Closing the user picker with an empty list clears the receivers chosen before, so the
        // save is refused again.
        HostRunner runner = open(NoticeSendFormPlugin.class, "epdm_etl_notice_send", "--param", "resourceId=9102", "set:number=N03",
                "click:ierp_user_list", "closed:select_bos_user=[1,2]", "click:ierp_user_list", "closed:select_bos_user=[]", "op:save");
        assertEquals("请填写通知接收人。", messages(runner).get(0));
    }

    @Test
    public void cronDialogPreviewsTheNextRunsAndRefusesAnIllegalExpression() throws Exception {
        // Setting hour 13 turns 0 0 12 * * ? into 0 0 13 * * ?, returned under cron_expr while
        // week stays ?; day 40 then fails to parse, and that second confirm is refused.
        HostRunner runner = open(CronExpressionFormPlugin.class, "epdm_etl_cron", "--param", "cron_expr=0 0 12 * * ?", "set:hour=13", "op:btnok",
                "set:day=40", "op:btnok");
        assertEquals("{cron_expr=0 0 13 * * ?}", ((FormView) runner.getView()).getReturnData().toString());
        assertEquals("?", runner.getView().getModel().getValue("week"));
        assertEquals("表格内填写内容解析的cron表达式非法，无法返回cron表达式。", messages(runner).get(0));
    }

    @Test
    public void fieldPickerNeedsAFieldAndReturnsThoseChosen() throws Exception {
        // Confirming with nothing ticked is refused; after rows 2 and 3 are ticked, the picker
        // returns the single field famount.
        HostRunner runner = open(EtlFieldSelectFormPlugin.class, "epdm_etl_field_select", "--param", "resourceId=9102", "op:btnok", "row:treeentryentity=2", "row:treeentryentity=3", "op:btnok");
        assertEquals("请至少选择一个明细字段。", messages(runner).get(0));
        List<Map<String, Object>> fields = (List<Map<String, Object>>) ((FormView) runner.getView()).getReturnData();
        assertEquals(Arrays.asList("famount"), fields.stream().map(field -> field.get("fullnumber")).collect(Collectors.toList()));
    }

    @Test
    public void clearRangeNeedsAValueAndReturnsItsRows() throws Exception {
        // Row 1's condition lacks a value until value[0] is set to A01; the returned map's
        // collection then carries that row.
        HostRunner runner = open(EtlTableDataClearPlugin.class, "epdm_cleardata_table", "--param", "dataModelId=9102", "--param", "clearScope=@examples/clearscope.json",
                "op:btnok", "set:value[0]=A01", "op:btnok");
        assertEquals("第1行过滤条件不完整。", messages(runner).get(0));
        assertEquals("A01", ((List<DynamicObject>) ((Map<?, ?>) ((FormView) runner.getView()).getReturnData()).get("collection")).get(0).get("value"));
    }

    @Test
    public void dataViewShowsTheRowsOfTheModelMeetingTheConditionInOrder() throws Exception {
        // The brackets and the or link set on the first filter row reach the data view as JSON in
        // its where parameter.
        HostRunner wizard = open(EtlTaskFormPlugin.class, "epdm_etl_task", task("9001", "T01", "set:isvar[0]=false", "set:filter_left_bracket[0]=(",
                "set:filter_right_bracket[0]=)", "set:filter_link[0]=or", "op:viewdata"));
        assertTrue(((String) lastShown(wizard).getCustomParam("where")).contains("\"left_bracket\":\"(\",\"right_bracket\":\")\",\"link\":\"or\""));
        // model 9105 reads the table t_sales_src under another number
        HostRunner runner = open(EtlDataViewPlugin.class, "epdm_etl_dataview", "--data", "src/test/resources/data/etl-view.json", "--param", "dblink=1",
                "--param", "datamodel=9105", "--param", "fields={'fnumber':0,'famount':1}", "--param", "order=famount desc", "--param", "headers=['单号','金额']",
                "--param", "where=\"[{'field':'forg','compare':'=','value':'A02','left_bracket':'(','link':'or'},{'field':'famount','compare':'>','value':'200','right_bracket':')'}]\"");
        // The where list reads (forg = 'A02' or famount > 200), and order famount desc puts S003
        // before S002; the entry fields are named after the given headers.
        assertEquals("S003,S002", runner.getView().getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("单号")).collect(Collectors.joining(",")));
    }

    @Test
    public void debugShowsTheRequestOfTheTaskChosen() throws Exception {
        // jsonbtn with no task chosen is refused; with 9001 the json field shows the request,
        // naming target table t_sales_tar and a null filter_link.
        HostRunner runner = open(EtlIscxDebugFormPlugin.class, "epdm_etl_iscx_debug", "op:jsonbtn", "set:number=9001", "op:jsonbtn");
        assertEquals("所选的采集任务不存在。", messages(runner).get(0));
        assertTrue(((String) runner.getView().getModel().getValue("json")).contains("\"datamodel\" : \"t_sales_tar\""));
        assertTrue(((String) runner.getView().getModel().getValue("json")).contains("\"filter_link\" : null"));
    }
}
