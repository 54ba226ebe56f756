/*
 * Exercises the quota form plugins and the two service handlers against examples/quota.json. The
 * tests check messages, shown forms, return data and stored fields. Most tests call play with the
 * data file, a plugin class, a form id and an event script, then replay more events or call a
 * handler directly with the runner's model. Editor tests follow a quota from choosing its source,
 * through building the expression, the filter dialog and the trial calculation, to the save. The
 * OLAP tests build OlapDetail objects by hand and compare the rows that getTryCalcData returns.
 * The SQL test rewrites the stored detail of quota 103 with QuotaHelper between trial runs.
 */
package kd.epm.epdm.formplugin.quota;

import static kd.epm.epdm.formplugin.RunnerTestSupport.play;
import static kd.epm.epdm.formplugin.RunnerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.business.quota.enums.QuotaResTypeEnum;
import kd.epm.epdm.business.quota.model.NumericFormat;
import kd.epm.epdm.business.quota.model.OlapDetail;
import kd.epm.epdm.business.quota.model.OlapDetailDim;
import kd.epm.epdm.business.quota.model.OlapDetailDimMember;
import kd.epm.epdm.formplugin.quota.handler.OlapQuotaServiceHandler;
import kd.epm.epdm.formplugin.quota.handler.QuotaServiceHandler;
import org.junit.Test;

/**
 * Quotas: lists, type picker, categories, editors of the three kinds, their filter and format dialogs, trial calculation.
 */
public class QuotaJobsTest {

    private static final String DATA = "examples/quota.json";

    /**
     * Replays one event and joins the lines it returns with newlines, so a test can search the
     * whole output with contains.
     */
    private static String joined(HostRunner runner, String event) {
        return String.join("\n", runner.play(event));
    }

    @Test
    public void tryCalcListNumbersItsRows() throws Exception {
        // The field list comes from a param file, and the trial data is one row with amount 5. The
        // list must show it as row 1 with the number 1 placed before the value.
        HostRunner runner = play(DATA, QuotaTryCalcListPlugin.class.getName(), "epdm_quota_trycalcentity",
                "--param", "trycalc_fields=@examples/trycalc-fields.param", "--param", "trycalc_data=[{'amount':5}]");
        assertTrue(joined(runner, "page:1").contains("shows 1 of 1 epdm_quota_trycalcentity: [1, 5]"));
    }

    @Test
    public void dataModelQuotaBuildsItsExpressionTriesAndSaves() throws Exception {
        // The filter button is clicked while node 900 is selected, before model 501 is picked.
        // Then SUM and the amount field are chosen, the quota is named, a trial runs and the quota
        // is saved.
        HostRunner runner = play(DATA, DmQuotaEditPlugin.class.getName(), "epdm_quotaedit_dm", "--status", "ADDNEW", "--app", "epdm",
                "--param", "quotatype=DmQuota", "--param", "category=2", "tree:treeviewap_datamodel=900", "click:btn_filter", "tree:treeviewap_datamodel=501",
                "set:gmethod=SUM", "tree:treeviewap_field=1#amount#decimal", "set:name=销售额", "click:btn_try_calc", "op:save");
        // Comes from the early click:btn_filter and asks for a data model to be selected first.
        assertEquals("请先选择数据模型。", runner.getView().getMessages().get(0));
        // Picking field 1#amount#decimal after SUM writes the bare field name amount into the
        // expression.
        assertEquals("amount", runner.getView().getModel().getValue("expression"));
        List<?> data = runner.getView().getShownForms().get(0).getCustomParam("trycalc_data");
        // The trial form gets data whose first row sums amount to 55 under the key sum_amount.
        assertEquals("55", String.valueOf(((Map<?, ?>) data.get(0)).get("sum_amount")));
        // The new quota is stored as id 100001. Its detail JSON holds the expression and its
        // status is '1'.
        assertTrue(String.valueOf(stored("epdm_quota", 100001L, "detail")).contains("\"expression\":\"amount\""));
        assertEquals("1", stored("epdm_quota", 100001L, "status"));
    }

    @Test
    public void numericFormatDialogReturnsTheFormat() throws Exception {
        HostRunner runner = play(DATA, QuotaNumericFormatPlugin.class.getName(), "epdm_quota_numericformat",
                "--param", "numericformat=@examples/numericformat.json", "set:decimalplaces=3.9", "op:btnok");
        NumericFormat format = (NumericFormat) runner.getView().getReturnData();
        assertEquals(3, format.getDecimalplaces());
        assertEquals("万", format.getUnit());
        assertTrue(runner.getView().isClosed());
    }

    @Test
    public void listPublishesWaitingQuotasOnlyAndOpensTheTypePicker() throws Exception {
        // Quota 101 is deployed and moves to status '2'. The deploy of 102 is refused. add_new
        // then opens the type picker as the first shown form.
        HostRunner runner = play(DATA, QuotaListPlugin.class.getName(), "epdm_quota", "--app", "epdm", "select:101", "op:deploy", "select:102", "op:deploy", "op:add_new");
        assertEquals("2", stored("epdm_quota", 101L, "status"));
        // The last message belongs to the deploy of 102: selected records must be waiting to be
        // published.
        assertEquals("所选记录须为待发布状态，请重新选择。", runner.getView().getMessages().get(runner.getView().getMessages().size() - 1));
        assertEquals("epdm_quota_type_select", runner.getView().getShownForms().get(0).getFormId());
    }

    @Test
    public void dataModelFilterDialogReturnsItsRowsOrNull() throws Exception {
        // With one filter row, confirming returns the rows, and the first one's field is amount.
        HostRunner runner = play(DATA, DmQuotaEditFilterPlugin.class.getName(), "epdm_quotaedit_dmfilter", "--param", "modelId=501",
                "--param", "filterList=[{'field':'amount','compare':'>','value':0}]", "op:btnok");
        assertEquals("amount", ((List<Map<String, Object>>) runner.getView().getReturnData()).get(0).get("field"));
        // Opened without filterList, confirming returns null instead of an empty list.
        runner = play(DATA, DmQuotaEditFilterPlugin.class.getName(), "epdm_quotaedit_dmfilter", "--param", "modelId=501", "op:btnok");
        assertNull(runner.getView().getReturnData());
    }

    @Test
    public void sqlFilterDialogKeepsRowsOfFieldsStillSelected() throws Exception {
        // The alias map and the saved filter come from example files. The returned SQL keeps the
        // condition on t.amt and drops the one on t.gone.
        HostRunner runner = play(DATA, SqlQuotaEditFilterPlugin.class.getName(), "epdm_quotaedit_sqlfilter",
                "--param", "aliasMap=@examples/sqlfilter-alias.json", "--param", "sqlfilter=@examples/sqlfilter.json", "click:btn_ok");
        String returned = (String) runner.getView().getReturnData();
        assertTrue(returned.contains("t.amt"));
        assertFalse(returned.contains("t.gone"));
    }

    @Test
    public void handlerAppendsTypedFieldsOnlyAfterAFunction() throws Exception {
        HostRunner runner = play(DATA, DmQuotaEditPlugin.class.getName(), "epdm_quotaedit_dm", "--status", "ADDNEW");
        // The handler works on the editor's model and receives the plugin, so its message appears
        // among this view's messages.
        QuotaServiceHandler handler = new QuotaServiceHandler(runner.getView().getModel());
        AbstractQuotaEditPlugin plugin = (AbstractQuotaEditPlugin) runner.getView().getPlugins().get(0);
        // With no aggregate function chosen, adding a field returns empty text and asks for a
        // function.
        assertEquals("", handler.updateExpression(plugin, "1#amount#decimal"));
        assertEquals("请先选择聚合函数。", runner.getView().getMessages().get(0));
        runner.getView().getModel().setValue("gmethod", "SUM");
        // With SUM set, the varchar field region still yields empty text. The decimal field amount
        // is appended: first as amount, then joined with + into amount+amount.
        assertEquals("", handler.updateExpression(plugin, "2#region#varchar"));
        assertEquals("amount", handler.updateExpression(plugin, "1#amount#decimal"));
        assertEquals("amount+amount", handler.updateExpression(plugin, "1#amount#decimal"));
    }

    @Test
    public void olapHandlerRefusesRepeatedDimensionsAndQueriesAPage() throws Exception {
        OlapQuotaServiceHandler handler = new OlapQuotaServiceHandler(null);
        OlapDetailDim a = new OlapDetailDim();
        a.setDimNumber("Entity");
        OlapDetailDim b = new OlapDetailDim();
        b.setDimNumber("Entity");
        try {
            // Two rows share dimension Entity. The message names rows 1 and 2 and puts the given
            // title 维度设置 before them.
            handler.checkOlapDetailDim(Arrays.asList(a, b), "维度设置");
            throw new AssertionError("repeated dimensions passed");
        } catch (KDBizException e) {
            assertEquals("维度设置：第 1 行和第 2 行存在重复的维度编码。", e.getMessage());
        }
        // Played only for its effect on the store. The runner it returns is not kept.
        play(DATA, QuotaListPlugin.class.getName(), "epdm_quota");
        OlapDetail detail = new OlapDetail("emr", 60L, 70L);
        detail.setModelNumber("EMR01");
        detail.setBizModelNumber("BM01");
        detail.setGmethod("SUM");
        detail.setExpression("Amount");
        // Adds member G01 (id 601) to Entity. The trial then returns two rows, with A01 first.
        a.setIncludeMembers(Arrays.asList(new kd.epm.epdm.business.quota.model.OlapDetailDimMember(601L, "G01", "集团", 4, 0L)));
        detail.setDims(Arrays.asList(a));
        List<Map<String, Object>> rows = handler.getTryCalcData(detail);
        assertEquals(2, rows.size());
        assertEquals("A01", rows.get(0).get("entity"));
        // After getTryCalcData the detail's page size is 1000.
        assertEquals(1000, detail.getPageSize());
    }

    @Test
    public void olapTrialTakesTheDescendantsOfAMemberPickedBeforeItsParent() throws Exception {
        play(DATA, QuotaListPlugin.class.getName(), "epdm_quota");
        // Adds member A011, whose parent is 602, and a data row of Amount 7 for it.
        MemoryStore.load("{'epbs_member': [{'id': 604, 'model': 60, 'dimension': 'Entity', 'number': 'A011', 'name': '苏州', 'parent': 602}],"
                + " 'epbs_olapdata': [{'id': 804, 'app': 'emr', 'model': 'EMR01', 'bizmodel': 'BM01', 'Entity': 'A011', 'Account': '6001', 'Amount': 7}]}");
        OlapDetailDim entity = new OlapDetailDim();
        entity.setDimNumber("Entity");
        // A01 (602) is listed before G01 (601). The expected rows A01, A02 and A011 show that
        // A011, the child of 602, is still collected.
        entity.setIncludeMembers(Arrays.asList(new OlapDetailDimMember(602L, "A01", "华东公司", 0, 0L), new OlapDetailDimMember(601L, "G01", "集团", 4, 0L)));
        OlapDetail detail = new OlapDetail("emr", 60L, 70L);
        detail.setModelNumber("EMR01");
        detail.setBizModelNumber("BM01");
        detail.setGmethod("SUM");
        detail.setExpression("Amount");
        detail.setDims(Arrays.asList(entity));
        List<Map<String, Object>> rows = new OlapQuotaServiceHandler(null).getTryCalcData(detail);
        assertEquals(Arrays.asList("A01", "A02", "A011"), rows.stream().map(row -> row.get("entity")).collect(Collectors.toList()));
    }

    @Test
    public void typePickerReturnsTheOneTypePicked() throws Exception {
        // op:next with nothing selected asks for a type. After select:3 the picker returns
        // SQL_QUOTA.
        HostRunner runner = play(DATA, QuotaResourceTypePlugin.class.getName(), "epdm_quota_type_select", "op:next");
        assertEquals("请先选择一种类型。", runner.getView().getMessages().get(0));
        runner.play("select:3");
        runner.play("op:next");
        assertEquals(QuotaResTypeEnum.SQL_QUOTA, runner.getView().getReturnData());
    }

    @Test
    public void newCategoryTakesACodeRuleNumberAndItsParent() throws Exception {
        // Opening in ADDNEW with parent=1 fills the number QC001, yet the model still reports no
        // unsaved changes.
        HostRunner runner = play(DATA, QuotaCategoryPlugin.class.getName(), "epdm_quota_category", "--status", "ADDNEW", "--param", "parent=1");
        assertEquals("QC001", runner.getView().getModel().getValue("number"));
        assertFalse(runner.getView().getModel().getDataChanged());
    }

    @Test
    public void treeSelectionListOffersPublishedQuotasOfTheSubtree() throws Exception {
        HostRunner runner = play(DATA, QuotaTreeListF7Plugin.class.getName(), "epdm_quota");
        // Picking tree node 1 shows exactly one quota, QT0003.
        String shown = joined(runner, "tree:1");
        assertTrue(shown.contains("shows 1 of 1") && shown.contains("QT0003"));
    }

    @Test
    public void olapQuotaOpensTheMemberPickerOfADimensionAndWantsAFilter() throws Exception {
        // dimnumber is set only after the first click:include, so that click asks for a dimension
        // code.
        HostRunner runner = play(DATA, OlapQuotaEditPlugin.class.getName(), "epdm_quotaedit_olap", "--status", "ADDNEW", "--app", "epdm",
                "set:app=emr", "set:model=60", "set:bizmodel=70", "op:newentry", "click:include", "set:dimnumber[0]=Entity");
        assertEquals("请先选择维度编码。", runner.getView().getMessages().get(0));
        // The second click opens the multi-select member picker on emr_memberf7. It also stores
        // include in the page cache under Cache_MemberF7Key.
        assertTrue(joined(runner, "click:include").contains("message openMultiF7 to emr_memberf7"));
        assertEquals("include", runner.getView().getPageCache().get(IDimMemberF7Handler.Cache_MemberF7Key));
        // The callback data comes from a param file. Afterwards row 0's include cell shows 集团(4).
        runner.play("closed:memberf7_callback=@@examples/memberpick.param");
        assertEquals("集团(4)", runner.getView().getModel().getValue("include", 0));
        // Saving with no filter is refused, which is the second message. After a filter on
        // Account, SUM and the Amount field are set, the save runs again.
        runner.play("op:save");
        assertEquals("过滤设置不允许为空。", runner.getView().getMessages().get(1));
        runner.play("click:btn_filter");
        runner.play("closed:epdm_quotaedit_olapfilter=[{'dimNumber':'Account','includeMembers':[{'id':611,'number':'6001'}]}]");
        runner.play("set:gmethod=SUM");
        runner.play("tree:treeviewap_field=73#Amount#2");
        runner.play("op:save");
        // reopened, the saved quota keeps its dimensions: the trial calculation runs
        runner = HostRunner.start("--plugin", OlapQuotaEditPlugin.class.getName(), "--form", "epdm_quotaedit_olap", "--status", "EDIT",
                "--param", "id=100003");
        // HostRunner.start is called without play, so it relies on the store as the save above
        // left it. The trial form is the second form shown by the reopened runner.
        runner.play("click:btn_try_calc");
        assertEquals("epdm_quota_trycalc", runner.getView().getShownForms().get(1).getFormId());
    }

    @Test
    public void olapFilterDialogReturnsItsDimensions() throws Exception {
        // The first op:btnok with no rows is refused. After a row with Entity is added, it returns
        // that dimension with id 71 and name 组织.
        HostRunner runner = play(DATA, OlapQuotaEditFilterPlugin.class.getName(), "epdm_quotaedit_olapfilter", "--param", "app=emr",
                "--param", "modelId=60", "--param", "modelNumber=EMR01", "--param", "bizModelNumber=BM01", "op:btnok", "op:newentry", "set:dimnumber[0]=Entity");
        assertTrue(joined(runner, "op:btnok").contains("returns [{\"dimId\":71,\"dimName\":\"组织\",\"dimNumber\":\"Entity\""));
        assertEquals("过滤设置不允许为空。", runner.getView().getMessages().get(0));
        assertEquals(71L, (long) ((List<OlapDetailDim>) runner.getView().getReturnData()).get(0).getDimId());
    }

    @Test
    public void sqlQuotaReadsItsSqlOpensItsFilterAndTriesItOnTheDatabase() throws Exception {
        // The script opens the filter and runs a trial, then sets three expressions that are
        // refused: a cross-database join, a computed column with no alias, and a delete. It then
        // closes the filter with an unsupported compare type and tries again.
        HostRunner runner = play(DATA, SqlQuotaEditPlugin.class.getName(), "epdm_quotaedit_sql", "--status", "EDIT", "--param", "id=103",
                "click:btn_filter", "click:btn_try_calc", "set:expression=select a from t@db1 join u@db2", "set:expression=select t.amt, y + 1 from t",
                "set:expression=delete from t", "closed:epdm_quotaedit_sqlfilter=[{'field':'amount','alias':'amt','comparetype':'; drop table t','comparevalue':'10'}]", "click:btn_try_calc");
        assertEquals("epdm_quotaedit_sqlfilter", runner.getView().getShownForms().get(0).getFormId());
        List<Map<String, Object>> rows = runner.getView().getShownForms().get(1).getCustomParam("trycalc_data");
        // The trial after the refused inputs yields two rows keyed amt and region.
        assertEquals("[{\"amt\":20,\"region\":\"East\"}, {\"amt\":30,\"region\":\"South\"}]", rows.toString());
        assertEquals(Arrays.asList("暂不支持跨库查询。", "请设置特殊字段“y + 1”的别名。", "SQL解析失败，请检查。", "不支持的比较方式：; drop table t。"), runner.getView().getMessages());
        // Rewrites quota 103's stored expression directly. The next trial uses it, returns amount
        // as total, and gets 25 for East.
        Map<String, Object> detail = QuotaHelper.get().getDetail(103L);
        detail.put("expression", "select region, amount as total from t_quota_sales@self");
        QuotaHelper.get().updateDetail(103L, detail);
        runner.play("click:btn_try_calc");
        rows = runner.getView().getShownForms().get(runner.getView().getShownForms().size() - 1).getCustomParam("trycalc_data");
        assertEquals("[{\"total\":25,\"region\":\"East\"}, {\"total\":30,\"region\":\"South\"}]", rows.toString());
        // With a table that does not exist, the trial's error message names T_GONE in upper case.
        detail.put("expression", "select region, amount as total from t_gone");
        QuotaHelper.get().updateDetail(103L, detail);
        runner.play("click:btn_try_calc");
        assertTrue(runner.getView().getMessages().get(runner.getView().getMessages().size() - 1).contains("T_GONE"));
    }

    @Test
    public void sqlQuotaDoubleClickOnATableDraftsASelectFromItThatFillsTheFieldList() throws Exception {
        HostRunner runner = play(DATA, SqlQuotaEditPlugin.class.getName(), "epdm_quotaedit_sql", "--status", "EDIT", "--param", "id=103",
                "tree:treeviewap_datamodel=501");
        // Double-clicking table 501 lists its three fields. It also drafts a select that aliases
        // each column to its display name.
        assertTrue(joined(runner, "dblclick:treeviewap_datamodel=501").contains("field items: [amount=amount, region=region, product=product]"));
        assertEquals("select \namount as 金额,region as 区域,product as 产品\nfrom\nt_quota_sales", runner.getView().getModel().getValue("expression"));
    }
}
