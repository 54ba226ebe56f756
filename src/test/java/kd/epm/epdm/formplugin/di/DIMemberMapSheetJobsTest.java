/*
 * Drives the member mapping sheet through its spreadsheet control by posting cell edits, row
 * deletes and invokeAction callbacks as events. Tests read back the lines the runner prints for
 * client calls and the groupmap records left in MemoryStore. sheet opens a mapping in EDIT with
 * its type and focuses one range in the tree; played joins the output of several events so that
 * one contains check covers them all. The last test builds SpreadEasyInvoker on a recording proxy
 * to check how batched lockCell calls are merged.
 */
package kd.epm.epdm.formplugin.di;

import static kd.epm.epdm.formplugin.RunnerTestSupport.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.formplugin.di.membermap.DIMemberMappingEditPlugin;
import kd.epm.epdm.formplugin.spread.SpreadClientInvoker;
import kd.epm.epdm.formplugin.spread.SpreadEasyInvoker;
import org.junit.Test;

/**
 * The member mapping sheet on examples/di.json: MM01 is a simple mapping (range 7504), MM02 a group one
 * (7524), MM03 a special one (7534). Cells are posted as the browser does; a save is the browser's answer
 * to getSpreadJson.
 */
public class DIMemberMapSheetJobsTest {

    /**
     * A save reaches the plugin as the invokeAction callback with actionSave; item:bar_save on its
     * own only prints the getSpreadJson request that asks for this callback.
     */
    private static final String SAVE = "spread:invokeAction={'invokemethod':'actionSave','data':''}";

    private static HostRunner sheet(String id, String type, String range) throws Exception {
        return play("examples/di.json", DIMemberMappingEditPlugin.class.getName(), "epdm_dimembermapping", "--status", "EDIT", "--app", "epdm",
                "--param", "id=" + id, "--param", "type=\"" + type + "\"", "tree:" + range);
    }

    /**
     * Plays the events one at a time and keeps every printed line in order, each ending in a
     * newline.
     */
    private static String played(HostRunner runner, String... events) {
        StringBuilder lines = new StringBuilder();
        for (String event : events) {
            runner.play(event).forEach(line -> lines.append(line).append('\n'));
        }
        return lines.toString();
    }

    private static List<String> messages(HostRunner runner) {
        return runner.getView().getMessages();
    }

    @Test
    public void editorShowsARangesMappingsAndSavesAnEditedRow() throws Exception {
        HostRunner runner = sheet("7301", "1", "7502");
        // sheet focuses 7502, then tree:7504 switches to that range, so the posted cells belong to
        // 7504 and give the new row at index 4 source and target 6001.
        String lines = played(runner, "tree:7504", "spread:updateMulValue=[{'r':4,'c':2,'v':'6001'},{'r':4,'c':4,'v':'6001'}]", "item:bar_save", SAVE);
        // Cell payloads use zero-based r and c: row 3, column 4 holds a stored target expression,
        // and row 4, column 3 shows the name looked up for the entered 6001.
        assertTrue(lines.contains("{\"r\":3,\"c\":4,\"v\":\"in(1002,1012)\"}"));
        assertTrue(lines.contains("{\"r\":4,\"c\":3,\"v\":\"主营业务收入\"}"));
        assertTrue(lines.contains("commemspread.getSpreadJson {\"callback\":\"invokeAction\",\"invokemethod\":\"actionSave\"}"));
        assertEquals("保存成功。", messages(runner).get(0));
        List<Map<String, Object>> rows = MemoryStore.select("epdm_digroupmap", new QFilter("srcrange", "=", 7504L).toArray(), null);
        assertEquals(3, rows.size());
        // The added record is the third of the range and carries order 200.
        assertEquals(200, rows.get(2).get("order"));
    }

    @Test
    public void sheetKeepsItsHeaderRowsAndSavesADeletedRow() throws Exception {
        HostRunner runner = sheet("7301", "1", "7504");
        // Deleting data row 3 is echoed back with status true, and after the save record 7602 is
        // gone.
        String lines = played(runner, "spread:deleteRow={'method':'deleteRow','data':[3]}", SAVE);
        assertTrue(lines.contains("commemspread.deleteRow {\"status\":true,\"isUndo\":false,\"data\":[3]}"));
        assertEquals(null, MemoryStore.find("epdm_digroupmap", 7602L));
        runner = sheet("7301", "1", "7504");
        // Rows 0 and 1 are header rows and cannot be deleted, yet the save still succeeds;
        // insertRow with no cell selected is refused. The earlier saved delete leaves 7504 with
        // two records.
        played(runner, "spread:deleteRow={'method':'deleteRow','data':[0,1]}", SAVE, "spread:invokeAction={'invokemethod':'insertRow'}");
        assertEquals(Arrays.asList("包含预置的行列不能删除。", "保存成功。", "请先选中单元格。"), messages(runner));
        assertEquals(2, MemoryStore.select("epdm_digroupmap", new QFilter("srcrange", "=", 7504L).toArray(), null).size());
    }

    @Test
    public void simpleSheetTakesThePriorityOfTheFirstSourceAndRefusesAStarTargetOfAPlainSource() throws Exception {
        HostRunner runner = sheet("7301", "1", "7504");
        // A target of in(A1,A2) on row 4 sets column 0 to priority 2000 and clears column 1, as
        // the printed cells show; the save is then refused with a message naming row 5.
        String lines = played(runner, "spread:updateMulValue=[{'r':4,'c':4,'v':'in(A1,A2)'}]", "spread:updateMulValue=[{'r':5,'c':2,'v':'*'},{'r':5,'c':4,'v':'A'}]", SAVE);
        assertTrue(lines.contains("{\"r\":4,\"c\":0,\"v\":2000},{\"r\":4,\"c\":1,\"v\":null}"));
        assertEquals("请填写第5行目标成员。", messages(runner).get(0));
        runner = sheet("7301", "1", "7504");
        played(runner, "spread:updateMulValue=[{'r':4,'c':2,'v':'*'},{'r':4,'c':4,'v':'A'}]", SAVE);
        // Message row numbers are one-based: a star source at r 4 is reported as row 5, and the
        // star target there is refused.
        assertEquals("第5行。当源成员不为*时，目标成员不可为*。", messages(runner).get(0));
    }

    @Test
    public void rowsOfASaveRefusedForALaterRowAreSavedOnceItIsFixed() throws Exception {
        HostRunner runner = sheet("7301", "1", "7504");
        // The first save is refused because of the like(A%B) target at r 5. After that cell is
        // changed to like(AB%), the second save stores both new rows, giving four records for
        // 7504.
        played(runner, "spread:updateMulValue=[{'r':4,'c':2,'v':'6001'},{'r':4,'c':4,'v':'6001'},{'r':5,'c':2,'v':'6001'},{'r':5,'c':4,'v':'like(A%B)'}]", SAVE,
                "spread:updateMulValue=[{'r':5,'c':4,'v':'like(AB%)'}]", SAVE);
        assertEquals("保存成功。", messages(runner).get(1));
        assertEquals(4, MemoryStore.select("epdm_digroupmap", new QFilter("srcrange", "=", 7504L).toArray(), null).size());
    }

    @Test
    public void targetTypedAsIgnoreIsSavedWithThatNameNotTheOldMembers() throws Exception {
        HostRunner runner = sheet("7301", "1", "7504");
        // Typing ignore in a target cell saves IGNORE as the target member name of record 7601.
        played(runner, "spread:updateMulValue=[{'r':2,'c':2,'v':'ignore'}]", SAVE);
        List<?> targets = (List<?>) MemoryStore.find("epdm_digroupmap", 7601L).get("isgrouptargmapentry");
        assertEquals("IGNORE", ((Map<?, ?>) targets.get(0)).get("tarmembname"));
    }

    @Test
    public void groupSheetRefusesDuplicatedSourcesAndFillsAnEmptyOrder() throws Exception {
        HostRunner runner = sheet("7302", "2", "7524");
        // A row whose sources duplicate another row's is refused; changing the last source to 1002
        // lets the save pass, and the new row's empty order is filled with 200.
        played(runner, "spread:updateMulValue=[{'r':3,'c':1,'v':'E01'},{'r':3,'c':3,'v':'1002'},{'r':3,'c':5,'v':'A01'},{'r':3,'c':7,'v':'1001'}]", SAVE,
                "spread:updateMulValue=[{'r':3,'c':7,'v':'1002'}]", SAVE);
        assertEquals(Arrays.asList("第4行源成员设置重复。", "保存成功。"), messages(runner));
        List<Map<String, Object>> rows = MemoryStore.select("epdm_digroupmap", new QFilter("srcrange", "=", 7524L).toArray(), null);
        assertEquals(200, rows.get(1).get("order"));
    }

    @Test
    public void specialSheetNeedsTheSourcesOfARowWithATarget() throws Exception {
        HostRunner runner = sheet("7303", "3", "7534");
        // A special-sheet row with a value only in column 0 is refused for its missing sources,
        // and the message names row 3.
        played(runner, "spread:updateMulValue=[{'r':2,'c':0,'v':'E01'}]", SAVE);
        assertEquals("请填写第3行源成员。", messages(runner).get(0));
    }

    @Test
    public void newMapOffersEachAppsTargetAndIsSavedAtVersionOne() throws Exception {
        HostRunner runner = play("examples/di.json", DIMemberMappingEditPlugin.class.getName(), "epdm_dimembermapping", "--status", "ADDNEW", "--app", "epdm",
                "--param", "type=\"1\"", "--param", "category=7211", "set:number=MM09", "set:tarmodeltype=olap");
        assertTrue(played(runner, "set:app=bgmd").contains("shows [bizmodel_basedata]"));
        assertTrue(played(runner, "set:app=cm").contains("shows [extmodel_basedata]"));
        assertTrue(played(runner, "set:app=emr", "set:model=7001", "set:tarmodel=7101", "set:tarfield=Account", SAVE).contains("shows [tarmodel]"));
        assertEquals(1, MemoryStore.select("epdm_dimembermap", new QFilter("number", "=", "MM09").toArray(), null).get(0).get("version"));
    }

    @Test
    public void batchedLocksOfSingleCellsGoAsOneRangeThenTheSpanningOnes() {
        // Each invokeControlMethod call is recorded as key, method and first argument; addAction
        // does nothing.
        List<String> calls = new ArrayList<>();
        IClientViewProxy proxy = new IClientViewProxy() {
            @Override
            public void addAction(String action, Object param) {
            }

            @Override
            public void invokeControlMethod(String key, String methodName, Object... args) {
                calls.add(key + "." + methodName + " " + args[0]);
            }
        };
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(proxy, "spreadap");
        // In batch mode the calls queue until startToInvoke. The adjacent single cells (0,0) and
        // (0,1) merge into one range r=0, c=0, rc=1, cc=2, and a second call carries the spanning
        // cells, empty here.
        invoker.setBatch(true);
        invoker.lockCell(0, 0, 1, 1);
        invoker.lockCell(0, 1, 1, 1);
        invoker.startToInvoke();
        assertEquals(2, calls.size());
        // Each lookahead matches one key, with or without quotes, so the order of keys in the map
        // text does not matter.
        assertTrue(calls.get(0).matches("spreadap\\.lockCell \\[\\{(?=.*\"?cc\"?=2)(?=.*\"?rc\"?=1)(?=.*\"?r\"?=0)(?=.*\"?c\"?=0).*\\}\\]"));
        assertEquals("spreadap.lockCell []", calls.get(1));
        calls.clear();
        Map<String, Object> cell = new java.util.HashMap<>();
        cell.put("r", 0);
        // invokeUpdataValueMethod sends the whole cell list at once as updataValue, without any
        // batching.
        SpreadClientInvoker.invokeUpdataValueMethod(proxy, "spreadap", Arrays.asList(cell));
        assertEquals(Arrays.asList("spreadap.updataValue [{r=0}]"), calls);
    }
}
