/*
 * Exercises the elimination plugins through CheckRunSupport.open. These cover generating and
 * withdrawing entries in the record list, the detail list, plan editing and the plan list, the
 * push dialog, catalog editing, and collection tasks linked to ETL tasks. Each test opens one
 * plugin, sometimes with launch arguments such as --param, --pk or --status, then plays its
 * events. It asserts on view messages, shown forms, list rows or stored rows.
 */
package kd.epm.epdm.formplugin.check;

import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static kd.epm.epdm.formplugin.check.CheckRunSupport.open;
import static kd.epm.epdm.formplugin.check.CheckRunSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.formplugin.check.elim.CheckElimEltTaskBaseInfoPlugin;
import kd.epm.epdm.formplugin.check.elim.CheckElimEltTaskListPlugin;
import kd.epm.epdm.formplugin.check.elim.CheckElimPlanDetailRecordPlugin;
import kd.epm.epdm.formplugin.check.elim.CheckElimPlanEditPlugin;
import kd.epm.epdm.formplugin.check.elim.CheckElimPlanListPlugin;
import kd.epm.epdm.formplugin.check.elim.CheckElimPlanRecordPlugin;
import kd.epm.epdm.formplugin.check.elim.ElimCollectionConfigPlugin;
import kd.epm.epdm.formplugin.check.elim.ElimTmplCataEditPlugin;
import org.junit.Test;

/**
 * Eliminations: their entries (generated, withdrawn, in detail), plans and catalogs, and the
 * collection tasks and dialog that push the entries.
 */
public class CheckElimJobsTest {

    @Test
    public void entriesAreGeneratedForRecordsWithoutPushedOnesAndPushedOnesWithdrawn() throws Exception {
        // Generation runs on btn_elim and completes when the check task callback closes. The
        // following btn_back with nothing selected only gives the selection prompt.
        HostRunner runner = open(CheckElimPlanRecordPlugin.class, "epml_elimrecord", "set:checkscenario=801", "set:period=311", "set:checktype=cash", "tree:601",
                "item:btn_elim", "closed:check_task_closeback", "item:btn_back");
        // Entry 993 is loaded mid-test with pushstatus 1, so it exists when 990 and 993 are
        // selected for withdrawal.
        MemoryStore.load("{'epml_elimrecord_s01':[{'id':993,'elimtmpl':580,'checktmpl':522,'pushstatus':'1','reporttype':'1','fperiod':'2026-01','fscene':801}]}");
        for (String event : new String[]{"select:990,993", "item:btn_back", "closed:back_task_closeback"}) {
            runner.play(event);
        }
        assertEquals(Arrays.asList("生成抵销成功。", "请至少选择一行记录。", "撤回抵销成功。"), runner.getView().getMessages());
        Map<String, Object> shown = ((BillList) runner.getView().getControl("billlistap")).getRows().get(0);
        // The list shows the names of the check template and ETL task, not their ids.
        assertEquals(Arrays.asList("现金流对账", "推送抵销分录"), Arrays.asList(shown.get("checktmpl"), shown.get("elttask")));
        // After the withdrawal 993 still has pushstatus 1, while 992 has 0.
        assertEquals("1", stored("epml_elimrecord_s01", 993, "pushstatus"));
        List<Map<String, Object>> entry = rows("epml_elimrecord_s01", new QFilter("checkrecord", "=", 861L));
        // Record 861 ends with three entries, the first of reporttype 1 and the next two of
        // reporttype 2.
        assertEquals(Arrays.asList("1", "2", "2"), Arrays.asList(entry.get(0).get("reporttype"), entry.get(1).get("reporttype"), entry.get(2).get("reporttype")));
        assertEquals("0", stored("epml_elimrecord_s01", 992, "pushstatus"));
    }

    @Test
    public void detailListShowsTheLinesOfEachEntry() throws Exception {
        // The detail list is launched with scenario, org structure plan, period and entity
        // parameters, and its line columns are read under the detail. prefix.
        HostRunner runner = open(CheckElimPlanDetailRecordPlugin.class, "empl_checkelimdereport", Arrays.asList("--param", "scenarioId=801", "--param", "orgStructPlan=80",
                "--param", "periodId=311", "--param", "entityActiveId=601"), "set:checktype=cash");
        List<Map<String, Object>> lines = ((BillList) runner.getView().getControl("billlistap")).getRows();
        assertEquals(Arrays.asList("A01", "A02"), Arrays.asList(lines.get(0).get("detail.d_fentity"), lines.get(1).get("detail.d_fentity")));
    }

    @Test
    public void planNeedsADifferenceRowAndKeepsTheDimensionsOfEachRow() throws Exception {
        // A new plan with no difference row is refused. Re-saving stored plan 581 keeps the
        // dimension number and member of its first difference row's balancedim.
        HostRunner runner = open(CheckElimPlanEditPlugin.class, "epml_elinplan", Arrays.asList("--status", "ADDNEW", "--param", "catalogId=571", "--param", "checkscenario=801"),
                "set:number=EP01", "op:save");
        assertEquals("请至少维护一行差异处理。", runner.getView().getMessages().get(0));
        open(CheckElimPlanEditPlugin.class, "epml_elinplan", Arrays.asList("--pk", "581"), "op:save");
        Map<String, Object> dim = ((List<Map<String, Object>>) ((List<Map<String, Object>>) stored("epml_elinplan", 581, "diffs")).get(0).get("balancedim")).get(0);
        assertEquals(Arrays.asList("fproject", "P9"), Arrays.asList(dim.get("dimnum"), dim.get("membernum")));
    }

    @Test
    public void planListAddsUnderTheCatalogPicked() throws Exception {
        // btn_add before a tree node is picked is refused. After tree:571 the shown form carries
        // catalogId 571 as a Long, and deleting 580 and 581 is refused with a message naming the
        // enabled plan E02.
        HostRunner runner = open(CheckElimPlanListPlugin.class, "epml_elinplan", "set:checkscenario=801", "item:btn_add", "tree:571", "item:btn_add", "select:580,581", "item:btn_delete");
        assertEquals("请先选择左树方案分类。", runner.getView().getMessages().get(0));
        assertEquals(571L, runner.getView().getShownForms().get(0).getCustomParams().get("catalogId"));
        assertEquals("以下抵销方案[E02:收入成本抵销]已启用，无法删除。", runner.getView().getMessages().get(1));
    }

    @Test
    public void pushDialogOffersTheProcessMembersAndRequiresOne() throws Exception {
        // Every must-input parameter is given as "-". An empty process is refused, and EJE comes
        // back as the dialog's return data under process.
        HostRunner runner = open(ElimCollectionConfigPlugin.class, "epml_elimpushentry", Arrays.asList("--param", "orgstructplan=80", "--param", "id=951",
                "--param", "mustInputParam={'fperiod_eq':'-','forgstructplanid_eq':'-','fbatchno_eq':'-','fpushstatus_eq':'-','freporttype_eq':'-'}"),
                "set:process=\"\"", "click:btnok", "set:process=EJE", "click:btnok");
        assertEquals("推送过程：参数赋值不能为空。", runner.getView().getMessages().get(0));
        assertEquals("EJE", ((Map<?, ?>) ((FormView) runner.getView()).getReturnData()).get("process"));
    }

    @Test
    public void catalogNumberIsUniqueInTheScenario() throws Exception {
        // EC01 is refused as taken. EC03 is saved with sequence 1, read through Number so the
        // stored integer type does not matter.
        HostRunner runner = open(ElimTmplCataEditPlugin.class, "epml_elimtmplcatalog", Arrays.asList("--param", "parent=570", "--param", "checkscenario=801"),
                "set:number=EC01", "click:btnok", "set:number=EC03", "set:name=损益抵销", "click:btnok");
        assertEquals("编码EC01已存在，请重新输入。", runner.getView().getMessages().get(0));
        assertEquals(1, ((Number) rows("epml_elimtmplcatalog", new QFilter("number", "=", "EC03")).get(0).get("sequence")).intValue());
    }

    @Test
    public void collectionTaskIsMadeUnderANewNumberAndLinked() throws Exception {
        // PE01 is refused as taken. PE02 is saved and linked to an ETL task whose tartype is
        // entries.
        HostRunner runner = open(CheckElimEltTaskBaseInfoPlugin.class, "epml_etltaskbaseinfo", Arrays.asList("--param", "scenarioId=801", "--param", "orgstructplan=80"),
                "set:number=PE01", "click:btnok", "set:number=PE02", "click:btnok");
        assertEquals("任务编码PE01已经存在。", runner.getView().getMessages().get(0));
        Map<String, Object> linked = rows("epml_elimetltask", new QFilter("number", "=", "PE02")).get(0);
        assertEquals("entries", stored("epdm_etl_task", (Long) linked.get("etltask"), "tartype"));
    }

    @Test
    public void clickingATaskNumberOpensItsEtlTaskOnce() throws Exception {
        // Exactly one epdm_etl_task form is shown after the number link is clicked.
        HostRunner runner = open(CheckElimEltTaskListPlugin.class, "epml_elimetltask", "set:checkscenario=801", "select:970", "link:number");
        assertEquals(1, runner.getView().getShownForms().stream().filter(form -> "epdm_etl_task".equals(form.getFormId())).count());
    }

    @Test
    public void deletingACollectionTaskDeletesItsEtlTask() throws Exception {
        // A delete with no selection is refused. Deleting task 970 removes ETL task 951 as well.
        HostRunner runner = open(CheckElimEltTaskListPlugin.class, "epml_elimetltask", "set:checkscenario=801", "item:btn_del", "select:970", "item:btn_del");
        assertEquals(Arrays.asList("请至少选中一行进行操作。", "删除成功。"), runner.getView().getMessages());
        assertTrue(rows("epdm_etl_task", new QFilter("id", "=", 951L)).isEmpty());
    }
}
