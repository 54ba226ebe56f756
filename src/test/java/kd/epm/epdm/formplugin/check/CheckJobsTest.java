/*
 * Drives the check list, the check report, the elimination-assignment form and the multi-dimension
 * member picker through a HostRunner, then asserts on view messages, tree state, return data and
 * rows left in MemoryStore. Each test opens a form with scripted events such as "set:", "tree:",
 * "item:" and "closed:", then plays more events on the same runner. Later events depend on the
 * view state that earlier ones leave behind, so the order of the play calls matters.
 */
package kd.epm.epdm.formplugin.check;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;
import static kd.epm.epdm.formplugin.check.CheckAccountJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.runner.HostRunner;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.check.model.f7.MultiDimF7Result;
import kd.epm.epdm.business.check.model.f7.MutiDimF7Parameter;
import kd.epm.epdm.formplugin.check.elim.EpmlElimAssignPlugin;
import kd.epm.epdm.formplugin.check.f7.CheckMutiDimF7Plugin;
import kd.epm.epdm.formplugin.check.model.CheckReportQueryParam;
import kd.epm.epdm.formplugin.check.record.CheckSumReportShowListPlugin;
import org.junit.Test;

/**
 * The check list and report bases with their org tree, the assignment tree, and the member picker of several dimensions.
 */
public class CheckJobsTest {

    @Test
    public void listShowsTheOrgsOfTheMappedPeriodAndExportsTheScenariosCheckSums() throws Exception {
        // Export is clicked before any scenario is set, and period 312 is one the period mapping
        // cannot resolve. The first assertion therefore expects the scenario prompt followed by
        // the mapping error, in that order.
        HostRunner runner = open(AbstractCheckListPlugin.class, "epml_chksum", "item:btn_export", "set:checkscenario=801", "set:period=312");
        assertEquals(Arrays.asList("请先选择对账情景。", "会计期间无法解析出具体财年期间，请检查期间映射配置。"), runner.getView().getMessages());
        // Period 311 resolves to a fiscal period, so the org tree is built; node 602 is then
        // looked up through the builder's cached root.
        runner.play("set:period=311");
        TreeNode root = AbstractTreeBuilder.getRootWithCache(runner.getView().getControl("treeviewap"));
        assertEquals("A01 华东公司", root.getTreeNode("602").getText());
        runner.play("tree:602");
        runner.play("item:btn_export");
        // Closing the export_data dialog is what produces the download, so the export click alone
        // is not enough.
        runner.play("closed:export_data");
        // Only the ending of the file name is compared, so any prefix put in front of it still
        // passes.
        assertTrue(runner.getView().getDownloads().get(0).endsWith("epml_chksum_s01.xlsx"));
        // Index 0 expects the export's log row to be the first operation log in the store.
        assertEquals("引出", MemoryStore.select("bos_log_operation", null, null).get(0).get("opname"));
    }

    @Test
    public void reportQueriesWithTheScenarioAndPeriodOnlyOnceTheScenarioIsModelled() throws Exception {
        HostRunner runner = open(CheckSumReportShowListPlugin.class, "epml_checkreport", "set:checkscenario=801", "set:period=311");
        // The report keeps its query object in the custom parameters under "queryParam", so it has
        // to be cast back from Object.
        CheckReportQueryParam query = (CheckReportQueryParam) ((ReportList) runner.getView().getControl("reportlistap")).getQueryParam().getCustomParam().get("queryParam");
        assertEquals(Long.valueOf(801), query.getScenarioPair().p1);
        // p1 of the scenario pair holds the id 801, and p2 of the period pair holds the period
        // number "2026-01".
        assertEquals("2026-01", query.getPeriodPair().p2);
        runner.play("set:checkscenario=802");
        // The period is set again after the switch to scenario 802, so the query is rebuilt and
        // the modelling check runs.
        runner.play("set:period=311");
        assertEquals("建模不完整，请启用情景现金流对账。", runner.getView().getMessages().get(0));
    }

    @Test
    public void assignTreeHangsPlansUnderTheirCatalogsAndChecksThoseAssignedBefore() throws Exception {
        HostRunner runner = openOn("examples/check.json", "--plugin", EpmlElimAssignPlugin.class.getName(), "--form", "epml_elimassign",
                "--param", "checkscenario=801", "--param", "selectedIds=[580]");
        TreeView tree = runner.getView().getControl("temcatalogtree");
        // The first child of catalog node 571 has the plan type, which shows that plans hang under
        // their catalogs.
        assertEquals("epml_elinplan", AbstractTreeBuilder.getRootWithCache(tree).getTreeNode("571").getChildren().get(0).getType());
        // Plan 580 comes from the selectedIds parameter and is the only node checked when the form
        // opens.
        assertEquals(Arrays.asList("580"), tree.getTreeState().getCheckedNodeIds());
        runner.play("search:search_box=收入");
        assertEquals("581", tree.getTreeState().getFocusNodeId());
        runner.play("op:newentry");
        runner.play("set:checktmpl[0]=522");
        runner.play("item:btn_assign");
        // After the assign, two assignment rows exist for plan 580.
        assertEquals(2, MemoryStore.select("epml_elimassign", new QFilter("elimplan", "=", 580L).toArray(), null).size());
    }

    @Test
    public void pickerReturnsTheMembersTypedOrPickedForEachDimension() throws Exception {
        MutiDimF7Parameter parameter = new MutiDimF7Parameter();
        parameter.setSceneId(801L);
        // LinkedHashSet keeps the order fentity then faccount. That order matches picker rows 0
        // and 1 and the order in the result's toString.
        parameter.setShowDimScope(new LinkedHashSet<>(Arrays.asList("fentity", "faccount")));
        HostRunner runner = openOn("examples/check.json", "--plugin", CheckMutiDimF7Plugin.class.getName(), "--form", "epml_mutidimf7",
                "--param", "f7_parameter=" + ObjectSerialUtil.toByteSerialized(parameter));
        // Typing the account number into row 1 is enough to fill that row's showname.
        runner.play("set:member[1]=1122");
        assertEquals("应收账款(1122)", runner.getView().getModel().getValue("showname", 1));
        runner.play("row:entryentity=0");
        runner.play("click:member");
        // Row 0 gets org 602 from the closed picker dialog instead of being typed.
        runner.play("closed:member=[602]");
        runner.play("click:btnok");
        // getReturnData lives on the FormView implementation, so the view is cast to it.
        MultiDimF7Result result = (MultiDimF7Result) ((kd.bos.mvc.form.FormView) runner.getView()).getReturnData();
        assertEquals("A01", result.getDimParamter("fentity").getRefNumber());
        // The entries follow the dimension scope order given above.
        assertEquals("{fentity=华东公司(A01), faccount=应收账款(1122)}", result.toString());
    }
}
