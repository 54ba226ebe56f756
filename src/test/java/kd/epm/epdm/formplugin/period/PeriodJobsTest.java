/*
 * Drives the period form plugins through scripted runs on examples/period.json. Each test then
 * checks the view's messages, shown forms, model values or MemoryStore records. Each test calls
 * play with the data file, a plugin class name, a form id and a list of event strings such as op:,
 * select:, set:, tree: and closed:. Some tests then replay more events on the HostRunner that play
 * returns. MemoryStore is reached only through static calls, and one test empties it with clear
 * before it plays.
 */
package kd.epm.epdm.formplugin.period;

import static kd.epm.epdm.formplugin.RunnerTestSupport.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import org.junit.Test;

/**
 * Fiscal year outlines and their periods, the period setting of account orgs, its history and its clearing.
 */
public class PeriodJobsTest {

    /**
     * Data file passed to every play call in this class. The ids used below, such as outlines 21
     * and 22, period type 10 and orgs 1 to 4, are the records these tests expect to find.
     */
    private static final String DATA = "examples/period.json";

    @Test
    public void outlineListAddsUnderAPeriodTypeAndRefusesDeletingPeriodsInUse() throws Exception {
        // The events run in this order: op:new with no period type picked, delete of outline 21,
        // delete of outline 22, the collection button, a pick of tree node 11, then op:new again.
        // The asserts below follow that order.
        HostRunner runner = play(DATA, PeriodOutlineListPlugin.class.getName(), "epml_periodoutline", "op:new", "select:21", "op:delete", "select:22", "op:delete", "op:btn_collection",
                "tree:treeview=11", "op:new");
        // Answers the first op:new, which ran before any tree node was picked. The message asks
        // the user to choose a period type first.
        assertEquals("请选择会计期间类型。", runner.getView().getMessages().get(0));
        // The refusal belongs to outline 21, because its fiscal year 2024 periods are referenced
        // by setting records. The next two asserts show that 21 stayed in the store and 22 was
        // deleted.
        assertEquals("会计年度2024的期间已被期间设置记录引用，不能删除。", runner.getView().getMessages().get(1));
        assertNotNull(MemoryStore.find("epml_periodoutline", 21L));
        assertNull(MemoryStore.find("epml_periodoutline", 22L));
        assertEquals("epdm_vouchercollection", runner.getView().getShownForms().get(0).getFormId());
        assertEquals(0, ((kd.bos.list.BillList) runner.getView().getControl("billlistap")).getRows().size());
        // The second shown form comes from the op:new after tree:treeview=11, so its group
        // parameter is that node id.
        assertEquals(11L, (long) runner.getView().getShownForms().get(1).getCustomParam("group"));
    }

    @Test
    public void newMonthOutlineHasTwelvePeriodsAndAnAdjustingOne() throws Exception {
        // Empties MemoryStore before opening, so this run sees no records left by earlier runs.
        MemoryStore.clear();
        // ADDNEW status with group=10 opens an unsaved outline under period type 10.
        HostRunner runner = play(DATA, PeriodOutlineEditPlugin.class.getName(), "epml_periodoutline", "--status", "ADDNEW", "--param", "group=10");
        DynamicObjectCollection rows = runner.getView().getModel().getEntryEntity("period_entry");
        // Twelve monthly periods plus one adjusting period give 13 rows. Index 11 is 202612, and
        // index 12 is the adjusting row, numbered 202613 with the (T) mark.
        assertEquals(13, rows.size());
        assertEquals("202613(T)", rows.get(12).getString("periodnumber2"));
        assertEquals("202612", rows.get(11).getString("periodnumber2"));
        runner.getView().getModel().setValue("period", 13);
        // With period set to 13, item:deleteadjust is refused with the message that only adjusting
        // period rows can be deleted.
        runner.play("item:deleteadjust");
        assertEquals("只能删除调整期分录。", runner.getView().getMessages().get(0));
        // Sets adjusttype 3 and selects row index 2. insertadjust then adds a row at index 3,
        // directly after the selected row, named as the adjusting row of period 3 in 2026.
        runner.play("set:adjusttype=3");
        runner.play("row:period_entry=2");
        runner.play("item:insertadjust");
        assertEquals("2026年3期(调整)", rows.get(3).getString("periodname"));
    }

    @Test
    public void aYearBeforeAnExistingOneBeginsAtTheStartOfItsFirstDay() throws Exception {
        HostRunner runner = play(DATA, PeriodOutlineEditPlugin.class.getName(), "epml_periodoutline", "--status", "ADDNEW", "--param", "group=10",
                "set:periodyear1=\"2023\"");
        assertEquals("2023-01-01 00:00:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(runner.getView().getModel().getValue("outlinebegindate")));
    }

    @Test
    public void savingWithACountUnlikeTheRowsIsRefused() throws Exception {
        HostRunner runner = play(DATA, PeriodOutlineEditPlugin.class.getName(), "epml_periodoutline", "--status", "ADDNEW", "--param", "group=10");
        // Removing row 12 leaves 12 rows while the period count still says 13, so the save must be
        // refused with the count mismatch message.
        runner.getView().getModel().deleteEntryRow("period_entry", 12);
        runner.play("op:save");
        assertEquals("会计期间数不等于期间明细分录数量。", runner.getView().getMessages().get(0));
        // After the refused save the store holds exactly two outline records.
        assertTrue(MemoryStore.select("epml_periodoutline", null, null).size() == 2);
    }

    @Test
    public void rangeDialogReturnsTheChoice() throws Exception {
        // Picking radio option 1 and clicking OK returns the integer 1 and closes the dialog.
        HostRunner runner = play(DATA, RangeConfirmPlugin.class.getName(), "epml_rangeconfirm", "set:radiogroup=1", "click:btn_ok");
        assertEquals(1, runner.getView().getReturnData());
        assertTrue(runner.getView().isClosed());
    }

    @Test
    public void historyShowsOperationNames() throws Exception {
        HostRunner runner = play(DATA, PeriodSettingLogListPlugin.class.getName(), "epml_periodsettinglog");
        // Renders page 1 and joins its lines. The log must show the display name 开启期间 for the open
        // operation, and the second operation name as it is stored.
        String shown = String.join("\n", runner.play("page:1"));
        assertTrue(shown.contains("开启期间") && shown.contains("manual_fix"));
    }

    @Test
    public void cleanDialogReturnsTheOrgsPicked() throws Exception {
        // Choosing orgs 2 and 3 and confirming returns a multi-basedata collection with two
        // entries.
        HostRunner runner = play(DATA, PeriodSettingCleanPlugin.class.getName(), "epml_periodsettingclean", "set:accountorg=[2,3]", "op:btnok");
        assertEquals(2, ((MulBasedataDynamicObjectCollection) runner.getView().getReturnData()).size());
    }

    @Test
    public void settingOpensALeafLoadsChildrenAndClearsRecords() throws Exception {
        // f7:f7_period runs before any year is set. Then type 10, outline 21, period 301 and org 1
        // are set, and tree node 1 is expanded.
        HostRunner runner = play(DATA, PeriodSettingFormPlugin.class.getName(), "epml_periodsetting", "--app", "epml", "f7:f7_period",
                "set:f7_periodtype=10", "set:f7_periodoutline=21", "set:f7_period=301", "set:f7_accountorg=1", "expand:treeentryentity=1");
        // The f7 event came before an outline was chosen, so it is refused with the "no fiscal
        // year specified" message.
        assertEquals("未指定会计年度。", runner.getView().getMessages().get(0));
        DynamicObjectCollection rows = runner.getView().getModel().getEntryEntity("treeentryentity");
        // Expanding node 1 loaded its children. Row 2 is org A0101 and row 1 shows the opened
        // status.
        assertEquals("A0101", rows.get(2).getString("number"));
        assertEquals("已开启", rows.get(1).getString("datastatus"));
        // Adds leaf org 5 under parent 2, with enable '0', to the store before open_period runs.
        MemoryStore.load("{'epml_accountorg':[{'id':5,'number':'A0102','parent':2,'level':2,'isleaf':true,'enable':'0'}]}");
        // open_period first shows the range confirm dialog. The operation continues only when the
        // closed event below arrives.
        runner.play("op:open_period");
        assertEquals("epml_rangeconfirm", runner.getView().getShownForms().get(0).getFormId());
        // Replays the dialog closing with integer 2 as the chosen range. After that, org 4's
        // setting record has datastatus '1'.
        runner.play("closed:open_period=int:2");
        assertEquals("1", MemoryStore.select("epml_periodsettingrec", new QFilter("accountorg", "=", 4L).toArray(), null).get(0).get("datastatus"));
        // Counts the open_period log rows. Size minus one equal to 2 means three rows in total.
        assertEquals(2, MemoryStore.select("epml_periodsettinglog", new QFilter("opname", "=", "open_period").toArray(), null).size() - 1);
        // clean_record opens a dialog, and its close event returns accountorg [4]. Afterwards no
        // setting record for org 4 remains.
        runner.play("op:clean_record");
        runner.play("closed:clean_record=obj:accountorg=[4]");
        assertTrue(MemoryStore.select("epml_periodsettingrec", new QFilter("accountorg", "=", 4L).toArray(), null).isEmpty());
    }
}
