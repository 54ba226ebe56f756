/*
 * Exercises the integrated model dialogs on examples/analytics.json: calculated field, designer,
 * storage scheme, scheduled task list, run monitor, variable config and runtime, and model
 * creation. Each test plays one script through `run`, then checks messages, the data a dialog
 * returns, an entryentity column and records in MemoryStore. Several dialogs are opened with
 * --parent so that clicking OK returns data instead of only saving, and close events such as
 * "closed:…" hand a child result back to the form under test.
 */
package kd.epm.epdm.formplugin.integratedmode;

import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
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
import kd.epm.epdm.formplugin.RunnerTestSupport;
import org.junit.Test;

/**
 * The integrated model screens on the README's data, examples/analytics.json.
 */
public class IntegratedModeJobsTest {

    /**
     * Reorders the arguments for RunnerTestSupport.play, which takes the data file, plugin class
     * name and form in that order.
     */
    static HostRunner run(String form, Class<?> plugin, String... optionsAndEvents) throws Exception {
        return RunnerTestSupport.play("examples/analytics.json", plugin.getName(), form, optionsAndEvents);
    }

    static List<String> messages(HostRunner runner) {
        return runner.getView().getMessages();
    }

    /**
     * Casts the view to FormView to read what the dialog returned when it closed; another view
     * class would throw ClassCastException.
     */
    static Object returned(HostRunner runner) {
        return ((FormView) runner.getView()).getReturnData();
    }

    static List<String> column(HostRunner runner, String field) {
        // String.valueOf turns an empty cell into the text "null", so column lists compare as
        // plain strings.
        return runner.getView().getModel().getEntryEntity("entryentity").stream().map(row -> String.valueOf(row.get(field))).collect(Collectors.toList());
    }

    @Test
    public void calcFieldWantsACodeAndReturnsTheField() throws Exception {
        // The first btnok comes before any field is set and is refused for the empty code; the
        // second returns the row as a map.
        HostRunner runner = run("epdm_analysis_func_undm", IntegratedModeCalcFieldPlugin.class, "--parent", "epdm_im_design",
                "--param", "fields=[{'field':'famount','label':'金额'}]", "--param", "$row=0", "op:btnok", "set:field=f_amt2", "set:fieldname=双倍金额",
                "set:script=ROUND(famount * 2,1)", "op:btnok");
        assertEquals("编码不能为空。", messages(runner).get(0));
        // The expected text depends on the returned map's iteration order, and returntype is null
        // because it is never set.
        assertEquals("{fieldname=双倍金额, field=f_amt2, $row=0, returntype=null, script=ROUND(famount * 2,1)}", String.valueOf(returned(runner)));
    }

    @Test
    public void designerSavesTheDesignAndRefusesASchemeOfOneNode() throws Exception {
        HostRunner runner = run("epdm_im_design", IntegratedModeDesignPlugin.class, "--param", "datamodel=9704",
                "custom:customcontrolap:EVENT_SAVE=@examples/im-save.json", "click:storage_scheme");
        // Saving the design writes the join condition into the details of model 9704.
        assertTrue(String.valueOf(stored("epdm_dm", 9704L, "details")).contains("\"joinOn\":{\"1.forg\":\"2.fcode\"}"));
        assertEquals(Arrays.asList("保存成功。"), messages(runner).subList(0, 1));
        // Each play returns the replies of the custom control; the first holds the preview rows as
        // JSON.
        String preview = runner.play("custom:customcontrolap:EVENT_PREVIEW_MODEL=@examples/im-save.json").get(0);
        assertTrue(preview, preview.contains("\"item2\":[{\"fnumber\":\"S001\",\"famount\":1200.5000000000,\"region\":\"华东\"}"));
        // A preview naming the unknown field fnope is answered with the missing-field message.
        assertTrue(runner.play("custom:customcontrolap:EVENT_PREVIEW_MODEL=@src/test/resources/im-preview-bad.json").get(0).contains("数据表中没有字段：fnope。"));
        runner.play("custom:customcontrolap:EVENT_DEPLOY=" + stored("epdm_dm", 9704L, "details"));
        // After deploy, the stored field list keeps the order fid, fnumber, famount, region.
        assertEquals("fid,fnumber,famount,region", ((List<Map<String, Object>>) stored("epdm_dm", 9704L, "fields")).stream()
                .map(field -> String.valueOf(field.get("field"))).collect(Collectors.joining(",")));
        assertEquals("epdm_dm_excuteddl", runner.getView().getShownForms().get(runner.getView().getShownForms().size() - 1).getFormId());
        // Opened on model 9704 again, the designer refuses a storage scheme for a single-node
        // model.
        HostRunner single = run("epdm_im_design", IntegratedModeDesignPlugin.class, "--param", "datamodel=9704", "click:storage_scheme");
        assertEquals("单节点不能配置物化方案。", messages(single).get(0));
    }

    @Test
    public void storageSchemeSavesTheScheduleAndRefusesABadCron() throws Exception {
        // Hour 25 makes the first cron invalid; the second saves minute 45, hour 3 and status D on
        // task 9901 and returns D.
        HostRunner runner = run("epdm_dm_storage_scheme", IntegratedModeStorageSchemePlugin.class, "--parent", "epdm_im_design", "--param", "datamodel=9703",
                "set:cron_text=0 30 25 * * ?", "click:btnok", "set:cron_text=0 45 3 * * ?", "click:btnok");
        assertEquals("表格内填写内容解析的cron表达式非法，无法返回cron表达式。", messages(runner).get(0));
        assertEquals(Arrays.asList("45", "3", "D"), Arrays.asList(stored("epdm_undm_task", 9901L, "minute"), stored("epdm_undm_task", 9901L, "hour"),
                stored("epdm_undm_task", 9901L, "depstatus")));
        assertEquals("D", returned(runner));
        // Choosing the variable-condition type adds a confirmation message at the end of the list.
        runner.play("set:radiogroupfield1=2");
        assertEquals("物化类型是按变量条件，物化执行将根据变量值进行范围清数，请确认。", messages(runner).get(messages(runner).size() - 1));
    }

    @Test
    public void taskListRunsOnlyEnabledDeployedModels() throws Exception {
        // Row 1 is refused as not enabled and deployed; row 0 opens the runtime dialog, and its
        // close event with true gives the success message.
        HostRunner runner = run("epdm_undm_task_list", IntegratedModeStorageSchemeTaskListPlugin.class, "row:entryentity=1", "item:run_directly",
                "row:entryentity=0", "item:run_directly", "closed:epdm_im_var_ps_run=true");
        assertEquals(Arrays.asList("1", "0"), column(runner, "model_status"));
        assertEquals(Arrays.asList("请先启用并且部署模型。", "执行成功。"), messages(runner));
        // The runtime dialog opened from row 0 receives that row's id 9902.
        assertEquals(9902L, (long) runner.getView().getShownForms().get(0).getCustomParam("rowId"));
    }

    @Test
    public void monitorShowsTheRunsOfTheModelInTheRange() throws Exception {
        HostRunner runner = run("epdm_undm_tk_monitor_list", IntegratedModeTaskMonitorListPlugin.class, "set:im_model=9703",
                "set:daterangefield_startdate=2026-11-01 00:00:00", "set:runstatus=2", "item:refresh");
        DynamicObject row = runner.getView().getModel().getEntryEntity("entryentity").get(0);
        assertEquals(1, runner.getView().getModel().getEntryEntity("entryentity").size());
        // Duration is shown as seconds plus milliseconds and the percentage as a decimal, 75.0.
        assertEquals(Arrays.asList("12秒0毫秒", "75.0", "im_sales_org"), Arrays.asList(row.get("cost_time"), String.valueOf(row.get("percent")), row.get("model_number")));
    }

    @Test
    public void memberPickerBaseShowsTheAdapterPageInside() throws Exception {
        HostRunner runner = run("epdm_im_variable_config", IntegratedModeVariableConfigDimMemberF7Plugin.class);
        // Opening the variable config with this plugin shows the member adapter page at once,
        // bound to memberf7_callback.
        assertEquals("emr_memberf7_adapt", runner.getView().getShownForms().get(0).getFormId());
        assertEquals("memberf7_callback", runner.getView().getShownForms().get(0).getCloseCallBack().getActionId());
    }

    @Test
    public void variableParamReturnsTheOffsetAndWantsADimension() throws Exception {
        // For ProgramCompute the dialog returns the offset, type and row it was opened with.
        HostRunner offset = run("epdm_im_variable_params", IntegratedModeVariableConfigParamPlugin.class, "--param", "type=ProgramCompute",
                "--param", "offset=-1", "--param", "row=2", "click:btnok");
        assertEquals("{offset=-1, type=ProgramCompute, row=2}", String.valueOf(returned(offset)));
        // a dimension of model 9961 picked, then the model changed to 9962
        HostRunner member = run("epdm_im_variable_params", IntegratedModeVariableConfigParamPlugin.class, "--data", "src/test/resources/data/im-models.json",
                "--param", "type=DimensionMember", "--param", "row=2", "set:model=9961", "click:btnok", "click:dimension", "closed:emr_dimension=[9991]",
                "set:model=9962", "click:btnok");
        // OK is refused before a dimension is picked and again after the model changes to 9962.
        assertEquals(Arrays.asList("维度不能为空。", "维度不能为空。"), messages(member));
    }

    @Test
    public void variableConfigSeedsThePresetsAndKeepsThem() throws Exception {
        // Model 9705 is seeded with three preset variables in this order, and removing row 0 is
        // refused.
        HostRunner runner = run("epdm_im_variable_config", IntegratedModeVariableConfigPlugin.class, "--param", "datamodel=9705",
                "row:entryentity=0", "click:subrow", "click:btnok");
        assertEquals(Arrays.asList("v_period", "v_year", "v_entity"), column(runner, "number"));
        // The second message comes from btnok, asked for variable configuration.
        assertEquals(Arrays.asList("不能删除预置变量。", "请先配置变量。"), messages(runner));
    }

    @Test
    public void runtimeDialogRunsTheSchemeWithItsVariables() throws Exception {
        // The runtime dialog for task 9901 takes an offset of -2 in the first row and runs the
        // scheme on btnok1.
        HostRunner runner = run("epdm_im_var_ps_run", IntegratedModeVariableConfigRuntimePlugin.class, "--parent", "epdm_undm_task_list",
                "--param", "rowId=9901", "--param", "name=销售组织模型", "set:default_value[0]=-2", "click:btnok1");
        assertEquals(Arrays.asList("-2", "A01,A02"), column(runner, "default_value"));
        assertEquals(true, returned(runner));
        // The offset is kept in the task's varcfg JSON.
        assertTrue(String.valueOf(stored("epdm_undm_task", 9901L, "varcfg")).contains("\"offset\":-2"));
        Map<String, Object> task = MemoryStore.select("sch_task", null, null).get(0);
        // The run is a sch_task of the persistence task class, stored as completed, and adds one
        // monitor row with runstatus 1.
        assertEquals(Arrays.asList("kd.epm.epbs.business.dataengine.UnModelPersistenceTask", "COMPLETED"), Arrays.asList(task.get("taskclassname"), task.get("status")));
        assertEquals(1, MemoryStore.select("epdm_undm_tk_monitor", new QFilter("runstatus", "=", "1").toArray(), null).size());
    }

    @Test
    public void createDialogSavesANewModelAndLocksTheNumberWhenEditing() throws Exception {
        // Numbers t_qa_sales and im_single are refused as taken; M01 creates a datacomb model and
        // returns its id under datamodel.
        HostRunner runner = run("epdm_im_create", IntegratedModelListCreatePlugin.class, "--parent", "epdm_dm", "--param", "catalog=9502",
                "set:number=t_qa_sales", "set:name=模型", "click:btnok", "set:number=im_single", "click:btnok", "set:number=M01", "click:btnok");
        assertEquals(Arrays.asList("编码t_qa_sales已存在。", "编码im_single已存在。"), messages(runner).subList(0, 2));
        // The refused number leaves model 9704's name unchanged.
        assertEquals("单节点模型", stored("epdm_dm", 9704L, "name"));
        Object id = ((Map<?, ?>) returned(runner)).get("datamodel");
        assertEquals(Arrays.asList("M01", "datacomb"), Arrays.asList(stored("epdm_dm", (Long) id, "number"), stored("epdm_dm", (Long) id, "type")));
        // In edit mode the dialog loads model 9703 and shows its existing number.
        HostRunner edit = run("epdm_im_create", IntegratedModelListCreatePlugin.class, "--param", "datamodel=9703", "--param", "edit=true");
        assertEquals("im_sales_org", edit.getView().getModel().getValue("number"));
    }
}
