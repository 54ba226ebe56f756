/*
 * Plays scripted event strings against the voucher page, the voucher list, template editing, the
 * voucher trace and the collection parameter sub-page through RunnerTestSupport.play, with
 * examples/voucher.json as data, and inspects the HostRunner it returns. Each test checks the
 * outcome in the view (model values, messages, shown forms, downloads) and in rows read back with
 * the static MemoryStore.select and find or with stored. fromTemplate puts the template-opening
 * parameters ahead of the given events, so several tests start from the same new voucher. Two
 * tests change JVM-wide state, a system property and System.out, and put it back in finally
 * blocks.
 */
package kd.epm.epdm.formplugin.voucher;

import static kd.epm.epdm.formplugin.RunnerTestSupport.play;
import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostRunner;
import org.junit.Test;

/**
 * Vouchers: the voucher page and its shared service, the list, template editing, the voucher trace of a
 * balance, the entry grid settings and the collection parameter sub-page.
 */
public class VoucherJobsTest {

    private static final String DATA = "examples/voucher.json";

    /**
     * The plug-ins are handed to play by class name, so a renamed class still resolves here.
     */
    private static final String VOUCHER = EPMDVoucherPlugin.class.getName();

    private static final String LIST = EPMDVoucherListPlugin.class.getName();

    /**
     * Returns the runner after the four template arguments and then the events, in that order.
     */
    private static HostRunner fromTemplate(String... events) throws Exception {
        String[] args = {"--param", "openType=TEMPLATE", "--param", "tempId=31"};
        // copyOf pads the array with nulls up to the full length and arraycopy fills that tail;
        // with one event, all has five items and the event sits at index 4.
        String[] all = Arrays.copyOf(args, args.length + events.length);
        System.arraycopy(events, 0, all, args.length, events.length);
        return play(DATA, VOUCHER, "epdm_voucher", all);
    }

    @Test
    public void voucherFromATemplateIsSavedWithANumberAndRefusedWithoutAnOrg() throws Exception {
        HostRunner runner = fromTemplate("op:btn_save");
        assertEquals("PZ0004", runner.getView().getModel().getValue("number"));
        // Two epdm_voucherdesc rows are expected to carry the new number, one for each line the
        // template gives.
        assertEquals(2, MemoryStore.select("epdm_voucherdesc", new kd.bos.orm.query.QFilter("numberrow", "=", "PZ0004").toArray(), null).size());
        // An empty value after the equals sign clears the organisation, so the second save must be
        // refused.
        runner.play("set:orgbasedata=");
        runner.play("op:btn_save");
        // The last message is read, not the first, so that any message from the earlier save does
        // not decide the result.
        assertEquals("组织不能为空", runner.getView().getMessages().get(runner.getView().getMessages().size() - 1));
    }

    @Test
    public void voucherInAClosedPeriodIsNotSaved() throws Exception {
        // Period 312 is expected to show as 2026-02 and to be closed, so the save stops with the
        // period message.
        HostRunner runner = fromTemplate("set:periodbasedata=312", "op:btn_save");
        assertEquals("2026-02", runner.getView().getModel().getValue("period"));
        assertEquals("期间状态未开启或已关闭，请先开启期间。", runner.getView().getMessages().get(0));
        // The row count is checked against six; a save that slipped through would raise it.
        assertEquals(6, MemoryStore.select("epdm_voucherdesc", null, null).size());
    }

    @Test
    public void voucherSubmittedThenPostedCannotBeRejected() throws Exception {
        // Opens stored voucher PZ0001 of org A01 and period 2026-01 as a hyper link, then submits
        // and posts it.
        HostRunner runner = play(DATA, VOUCHER, "epdm_voucher", "--param", "openType=HYPER_LINK", "--param", "numberrow=PZ0001",
                "--param", "orgrow=A01", "--param", "periodrow=2026-01", "op:btn_submit", "op:btn_posting");
        // runner.play returns the messages of the events it plays; after posting, the reject
        // button must refuse.
        assertEquals(Arrays.asList("btn_reject is disabled"), runner.play("op:btn_reject"));
        assertEquals("D", stored("epdm_voucherdesc", 902, "billstatusrow"));
    }

    @Test
    public void linesDeletedTogetherAreAllRemovedOnSave() throws Exception {
        HostRunner runner = play(DATA, VOUCHER, "epdm_voucher", "--param", "openType=HYPER_LINK", "--param", "numberrow=PZ0001",
                "--param", "orgrow=A01", "--param", "periodrow=2026-01", "op:newentry");
        ((kd.bos.form.control.EntryGrid) runner.getView().getControl("voucherrows")).selectRows(new int[]{1, 0});
        // Rows 1 and 0 were selected in descending order; both must be deleted, not only the first
        // one.
        runner.play("op:deleteentry");
        runner.play("op:btn_save");
        // Rows 901 and 902 are the stored lines of PZ0001, so after the save neither may remain.
        assertNull(MemoryStore.find("epdm_voucherdesc", 901L));
        assertNull(MemoryStore.find("epdm_voucherdesc", 902L));
    }

    @Test
    public void accountingCellOpensTheDimensionsAndTheirReturnIsSetOnTheRow() throws Exception {
        HostRunner runner = fromTemplate("cell:voucherrows=accounting[0]", "closed:epdm_accountingconfig=@@examples/accountingback.param");
        assertEquals("epdm_accountingconfig", runner.getView().getShownForms().get(0).getFormId());
        // The dialog receives the row's current dim1, P01; the returned value P02 then replaces
        // it, with the summary rebuilt as 项目:P02.
        assertEquals("P01", runner.getView().getShownForms().get(0).getCustomParam("dim1"));
        assertEquals("P02", runner.getView().getModel().getValue("dim1", 0));
        assertEquals("项目:P02", runner.getView().getModel().getValue("accounting", 0));
        runner.play("click:account");
        // The account list returns primary key 61, which is expected to be shown on row 0 as
        // account number 6001.
        runner.play("closed:field_key_account=[61]");
        assertEquals("epml_account", ((kd.bos.list.ListShowParameter) runner.getView().getShownForms().get(1)).getBillFormId());
        assertEquals("6001", runner.getView().getModel().getValue("account", 0));
    }

    @Test
    public void chosenColumnsAreKeptForTheUserAndReadBack() throws Exception {
        // The column chooser returns the property fdim1, which is expected to be kept for the user
        // as field dim1 and made visible.
        HostRunner runner = fromTemplate("op:choosecol", "closed:choosecol={'RefProps':['fdim1']}");
        assertTrue(EntryGridUtils.getUserConfigFieldNames(runner.getView(), "voucherrows").contains("dim1"));
        assertEquals(Boolean.TRUE, runner.getView().getVisible("dim1"));
        // The accounting summary of row 0 is expected to be an empty string after the columns
        // change.
        assertEquals("", runner.getView().getModel().getValue("accounting", 0));
    }

    @Test
    public void listDeletesOnlyHandEnteredUnpostedVouchersAndPostsSubmittedOnes() throws Exception {
        // Deletes 901 and 905 with a confirmation, posts 903 and 905, then exports; each select
        // replaces the previous selection.
        HostRunner runner = play(DATA, LIST, "epdm_voucherdesc", "select:901,905", "op:btn_delete", "confirm:yes", "select:903,905", "op:btn_posting",
                "op:btn_export", "confirm:yes");
        // 902 belongs to the same voucher as 901, so deleting 901 is expected to take 902 with it.
        assertNull(MemoryStore.find("epdm_voucherdesc", 902L));
        // 905 survives the delete, which reports one success and one failure.
        assertEquals("PZ0003", stored("epdm_voucherdesc", 905, "numberrow"));
        assertTrue(runner.getView().getMessages().stream().anyMatch(m -> m.startsWith("删除结果：成功1条，失败1条。")));
        // Row 904 was never selected, yet it ends posted after 903 is posted.
        assertEquals("D", stored("epdm_voucherdesc", 904, "billstatusrow"));
        assertTrue(runner.getView().getMessages().stream().anyMatch(m -> m.startsWith("成功1条，失败1条。")));
        // The first download is a URL; the workbook is read from it and its first row holds the
        // column titles.
        try (XSSFWorkbook book = new XSSFWorkbook(new URL(runner.getView().getDownloads().get(0)).openStream())) {
            List<String> titles = new ArrayList<>();
            book.getSheetAt(0).getRow(0).forEach(cell -> titles.add(cell.getStringCellValue()));
            // titles.toString() is the failure message, so a failing run shows the titles that
            // were found.
            assertTrue(titles.toString(), titles.containsAll(Arrays.asList("凭证号", "来源类型", "借方金额")));
        }
    }

    @Test
    public void templateEditTakesItsParametersAndItsBaseInfoBack() throws Exception {
        String plugin = EPDMVoucherTemplateEditPlugin.class.getName();
        // A new template numbered VT009 in category 21; the base info item opens a form that gets
        // the category as a Long.
        HostRunner runner = play(DATA, plugin, "epdm_vouchertemplate", "--status", "ADDNEW", "--param", "number=VT009", "--param", "name=新模板",
                "--param", "category=21", "item:btn_baseinfo");
        assertEquals("VT009", runner.getView().getModel().getValue("number"));
        assertEquals((Object) 21L, runner.getView().getShownForms().get(0).getCustomParam("category"));
        // The closed event returns a changed number, name and category 22; category is read back
        // as a DynamicObject with primary key 22.
        runner.play("closed:back_edit=obj:{'number':'VT010','name':'改名','category':22}");
        assertEquals("VT010", runner.getView().getModel().getValue("number"));
        assertEquals(22L, ((DynamicObject) runner.getView().getModel().getValue("category")).getPkValue());
    }

    @Test
    public void templateCopyIsRenumberedAndRenamed() throws Exception {
        // Opening template 31 as a new copy and saving is expected to give the next number and the
        // name with _副本 added.
        HostRunner runner = play(DATA, EPDMVoucherTemplateEditPlugin.class.getName(), "epdm_vouchertemplate", "--pk", "31", "--status", "ADDNEW",
                "--param", "iscopy=true", "op:btn_save");
        assertEquals("VT002", runner.getView().getModel().getValue("number"));
        assertEquals("收款模板_副本", String.valueOf(runner.getView().getModel().getValue("name")));
        assertEquals("VT002", stored("epdm_vouchertemplate", (Long) runner.getView().getModel().getDataEntity().getPkValue(), "number"));
        // The source row 31 keeps its own number T01, so the copy is stored as a separate row.
        assertEquals("T01", stored("epdm_vouchertemplate", 31, "number"));
    }

    @Test
    public void templateSaveWithoutTheRightStoresNothing() throws Exception {
        // User 2 has no save right on templates; the property is JVM-wide, so finally clears it to
        // keep it out of later tests.
        System.setProperty("host.userId", "2");
        try {
            HostRunner runner = play(DATA, EPDMVoucherTemplateEditPlugin.class.getName(), "epdm_vouchertemplate", "--pk", "31", "--status", "ADDNEW",
                    "--param", "iscopy=true", "op:btn_save");
            assertEquals("无“凭证模板”的“保存”权限，请联系管理员。", runner.getView().getMessages().get(0));
            // Two template rows are expected, so the refused copy stored nothing.
            assertEquals(2, MemoryStore.select("epdm_vouchertemplate", null, null).size());
        } finally {
            System.clearProperty("host.userId");
        }
    }

    @Test
    public void voucherTraceOfABalanceListsItsVouchersAndOpensThem() throws Exception {
        String plugin = EPDMVoucherSearchPlugin.class.getName();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Captions are printed to System.out, so it is redirected to a UTF-8 buffer and restored
        // in finally, even when play throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        HostRunner runner;
        try {
            // Balance 951 lists its vouchers; the voucher link, then the task link of row 2, then
            // the task link of row 0 are followed in that order.
            runner = play(DATA, plugin, "epdm_vouchertrace", "--param", "filter=951", "link:entryentity=numberrow[0]",
                    "link:entryentity=collectiontaskrow[2]", "link:entryentity=collectiontaskrow[0]");
        } finally {
            System.setOut(console);
        }
        String lines = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(lines.contains("numberrow caption: 凭证号") && lines.contains("blentity caption: 组织"));
        assertEquals(3, runner.getView().getModel().getEntryEntity("entryentity").size());
        // Shown form 0 comes from the voucher link and form 1 from the task link of row 2, which
        // opens task 41.
        assertEquals("PZ0001", runner.getView().getShownForms().get(0).getCustomParam("numberrow"));
        assertEquals((Object) 41L, runner.getView().getShownForms().get(1).getCustomParam("id"));
        // The task link of row 0 opens no form and gives the launch scheme message instead.
        assertEquals("未找到启动方案。", runner.getView().getMessages().get(0));
        // Balance 952 has empty key fields, so the trace refuses with the message that lists them.
        HostRunner incomplete = play(DATA, plugin, "epdm_vouchertrace", "--param", "filter=952");
        assertEquals("组织，科目，期间，币种等字段存在空值，无法查询凭证信息。", incomplete.getView().getMessages().get(0));
    }

    @Test
    public void collectionParamsBuildAFieldEachAndRefuseAnEmptyOne() throws Exception {
        // Two fields are declared; the value for p9 has no field and p2 gets no value.
        HostRunner runner = play(DATA, EPMDCollectionParamPlugin.class.getName(), "epdm_collectionparam", "--param", "fields={'p1':'参数1','p2':'参数2'}",
                "--param", "values={'p1':'x','p9':'y'}");
        assertEquals("x", runner.getView().getModel().getValue("p1"));
        // param_area gets one item for each declared field, two here.
        assertEquals(2, ((List<?>) runner.getView().getControlMetadata("param_area").get("items")).size());
        SubPagePlugin page = (SubPagePlugin) runner.getView().getPlugins().get(0);
        try {
            // getData must throw KDBizException because p2 is empty; the AssertionError is not
            // caught by that catch, so it fails the test.
            page.getData();
            throw new AssertionError("an empty parameter was taken");
        } catch (KDBizException e) {
            assertEquals("参数2不能为空。", e.getMessage());
        }
        runner.play("set:p2=z");
        // After p2 is set, getData is read again and returns z for it.
        assertEquals("z", ((SubPagePlugin) runner.getView().getPlugins().get(0)).getData().get("p2"));
    }
}
