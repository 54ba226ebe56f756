/*
 * Checks the multidimensional data source forms: a new category's number, the tree-backed list and
 * its add dialog, and the dimension sync of a source. Most runs use the data model helper; the
 * list run joins the tree and list plug-ins through RunnerTestSupport.play.
 */
package kd.epm.epdm.formplugin.datasourse;

import static kd.epm.epdm.formplugin.datamodel.DataModelRunSupport.messages;
import static kd.epm.epdm.formplugin.datamodel.DataModelRunSupport.run;
import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import kd.bos.list.BillList;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.formplugin.RunnerTestSupport;
import org.junit.Test;

/**
 * The multidimensional data sources: their category tree and list, a category, and a source's dimensions.
 */
public class DataSourceJobsTest {

    @Test
    public void categoryTakesANumberOfItsCodeRuleAndItsParent() throws Exception {
        // The number DSC001 is filled in when the category opens under parent 9941, and the model
        // is still not marked changed.
        HostRunner runner = run("epdm_dscategory", MultiDsCategoryPlugin.class, "--param", "parent=9941");
        assertEquals("DSC001", runner.getView().getModel().getValue("number"));
        assertEquals(false, runner.getView().getModel().getDataChanged());
    }

    @Test
    public void listShowsTheBizModelOfEachSourceAndOpensTheAddDialogInTheCategory() throws Exception {
        HostRunner runner = RunnerTestSupport.play("examples/datamodel.json", MultiDsTreeBillListPlugin.class.getName() + "," + MultiDsListPlugin.class.getName(),
                "epdm_dsmulti", "tree:9942", "op:add_new");
        // The expected text joins the bizmodelname and domain cells of row 0 in the row map's
        // iteration order, so that order is pinned too.
        assertEquals("经营模型 D01 经营分析", ((BillList) runner.getView().getControl("billlistap")).getRows().get(0).entrySet().stream()
                .filter(cell -> cell.getKey().startsWith("bizmodelname") || cell.getKey().startsWith("domain")).map(cell -> (String) cell.getValue()).collect(Collectors.joining(" ")));
        assertEquals("9942", runner.getView().getShownForms().get(0).getCustomParam("focusNodeId"));
    }

    @Test
    public void formSyncsTheDimensionsOfTheBizModelOnceALinkIsPicked() throws Exception {
        // Syncing before a database link is picked is refused. With link, app, model and biz model
        // set, the sync fills the dimensions Entity and Account in that order.
        HostRunner runner = run("epdm_dsmulti", MultiDsFormPlugin.class, "op:sync_dim", "set:databaselink=1", "set:app=emr", "set:model=9961",
                "set:bizmodel=9971", "op:sync_dim");
        assertEquals("请先选择连接配置。", messages(runner).get(0));
        assertEquals("Entity,Account", runner.getView().getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("dimnumber")).collect(Collectors.joining(",")));
    }
}
