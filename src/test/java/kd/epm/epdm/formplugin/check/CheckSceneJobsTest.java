/*
 * Tests the check-scenario edit page, the scenario list and the configuration form, and reads
 * scenario, route, data-model and task rows back from MemoryStore. Forms are opened through
 * CheckAccountJobsTest.open, or through openOn for the configuration. The edit test saves and
 * enables one scenario on a single runner, so its message indices count every message gathered
 * across all of its steps.
 */
package kd.epm.epdm.formplugin.check;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;
import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static kd.epm.epdm.formplugin.check.CheckAccountJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.formplugin.check.scene.CheckScenarioEditPlugin;
import kd.epm.epdm.formplugin.check.scene.CheckScenarioListPlugin;
import kd.epm.epdm.formplugin.check.scene.CheckSceneConfigEditPlugin;
import org.junit.Test;

/**
 * Check scenarios: the edit page with its enable task, the list, the configuration.
 */
public class CheckSceneJobsTest {

    private static List<Map<String, Object>> scenes(String number) {
        return MemoryStore.select("epml_checkscenario", new QFilter("number", "=", number).toArray(), null);
    }

    @Test
    public void aScenarioIsSavedDisabledAndEnabledByItsTask() throws Exception {
        // S01 already exists in the example data, so this first save is rejected as a duplicate.
        HostRunner runner = open(CheckScenarioEditPlugin.class, "epml_checkscenario_edit", "set:number=S01", "item:btn_save");
        assertEquals("[编码已存在，请修改后重试。]", runner.getView().getMessages().toString());
        for (String event : new String[]{"set:number=S03", "set:name=新情景", "set:periodtype=30", "set:tarmodelplan=80", "item:btn_save"}) {
            runner.play(event);
        }
        Map<String, Object> scene = scenes("S03").get(0);
        // A newly saved scenario is stored with status A; the enable task later turns it to B.
        assertEquals("A", scene.get("billstatus"));
        assertEquals(3, ((List<?>) scene.get("fields")).size());
        runner.play("item:btn_enable");
        runner.play("closed:enable_task_closeback");
        assertEquals("B", scenes("S03").get(0).get("billstatus"));
        // Enabling creates five routes for the scenario. The eliminate route's data model number
        // carries the scenario number S03 in lower case.
        assertEquals(5, MemoryStore.select("epml_checkroute", new QFilter("scene", "=", scene.get("id")).toArray(), null).size());
        Map<String, Object> elim = MemoryStore.select("epml_checkroute", new QFilter("scene", "=", scene.get("id")).and("modeltype", "=", "eliminate").toArray(), null).get(0);
        assertEquals("t_epml_elimrecord_s03", MemoryStore.find("epdm_dm", elim.get("iscdatamodel")).get("number"));
        // Index 2 comes from the two messages this runner collected before the enable finished.
        assertEquals("操作成功。", runner.getView().getMessages().get(2));
    }

    @Test
    public void enablingAScenarioWhoseSaveFailsStartsNoTask() throws Exception {
        HostRunner runner = open(CheckScenarioEditPlugin.class, "epml_checkscenario_edit", "set:number=S01", "item:btn_enable");
        assertEquals("[编码已存在，请修改后重试。]", runner.getView().getMessages().toString());
        // When the save fails, no sch_task row exists, which shows that the enable stops before
        // starting its task.
        assertTrue(MemoryStore.select("sch_task", null, null).isEmpty());
    }

    @Test
    public void listCopiesAScenarioAndReportsTheScenariosItFailedToEnable() throws Exception {
        HostRunner runner = open(CheckScenarioListPlugin.class, "epml_checkscenario", "select:801", "item:btn_copy");
        // The copy's edit form is shown on the list's parent view, and the id of the copy is
        // passed to it as pkId.
        FormShowParameter edit = ((FormView) runner.getView().getParentView()).getShownForms().get(0);
        Object copy = edit.getCustomParam("pkId");
        assertEquals("内部往来对账", stored("epml_checkscenario", (Long) copy, "name"));
        // The copy keeps the source's name and all ten of its field rows.
        assertEquals(10, ((List<?>) stored("epml_checkscenario", (Long) copy, "fields")).size());
        assertEquals("epml_checkscenario_edit", edit.getFormId());
        runner.play("select:802");
        runner.play("item:btn_enable");
        runner.play("closed:enable_task_closeback");
        // Scenario 802 fails to enable, and the summary counts 0 successes and 1 failure with the
        // exception text embedded in the message.
        assertEquals("成功0条，失败1条，失败原因：现金流对账启用失败，失败原因为kd.bos.exception.KDBizException: 余额模型缺少维度fperiod。。。",
                runner.getView().getMessages().get(1));
    }

    @Test
    public void savingTheConfigurationDropsTheCachedSettings() throws Exception {
        HostRunner runner = openOn("examples/check.json", "--plugin", CheckSceneConfigEditPlugin.class.getName(), "--form", "epml_checkconfig", "--pk", "850");
        // Before the save, scenario 801's cached setting is 100. Reading 50 afterwards shows the
        // save dropped the cached copy.
        assertEquals(100, (int) CheckSceneServiceHelper.getSceneBLConfig(801).getInteger("work_area_size"));
        runner.play("set:blconfig={\"work_area_size\":50}");
        runner.play("op:save");
        assertEquals(50, (int) CheckSceneServiceHelper.getSceneBLConfig(801).getInteger("work_area_size"));
        assertTrue(runner.getView().getMessages().isEmpty());
    }
}
