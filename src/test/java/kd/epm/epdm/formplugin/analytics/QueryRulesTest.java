package kd.epm.epdm.formplugin.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.formplugin.RunnerTestSupport;
import org.junit.Test;

/**
 * The rules the query jobs rest on: which plans a user may pick, how a plan's rows are read, and which
 * function expressions pass.
 */
public class QueryRulesTest {

    @Test
    public void privatePlansAreListedOnlyForTheirMakerOrTheirUsers() throws Exception {
        RunnerTestSupport.openOn(AnalyticsJobsTest.DATA, "--form", "epdm_analysis_tools");
        assertEquals("[id in [9801, 9803, 9804, 9805]]", QueryDesignerControlHelper.listFilter().toString());
        System.setProperty("host.userId", "2");
        try {
            assertEquals("[id in [9801, 9802, 9803, 9804, 9805]]", QueryDesignerControlHelper.listFilter().toString());
        } finally {
            System.clearProperty("host.userId");
        }
    }

    @Test
    public void planRowsMeetItsFiltersInItsOrderAndTheResultGridsFilters() throws Exception {
        RunnerTestSupport.openOn(AnalyticsJobsTest.DATA, "--form", "epdm_analysis_tools");
        LinkedList<String> headers = new LinkedList<>();
        List<Map<String, Object>> rows = QueryDesignerControlHelper.queryData(BusinessDataServiceHelper.loadSingle(9801L, "epdm_analysis"), 9801L, "p1", headers,
                1, 10, 0, false, new QFilter[]{new QFilter("forg", "=", "A01")}, null);
        assertEquals(Arrays.asList("单号", "组织", "金额"), headers);
        assertEquals(Arrays.asList("S001", "S003"), rows.stream().map(row -> row.get("单号")).collect(Collectors.toList()));
    }

    @Test
    public void functionExpressionsAreCheckedAndReadOnlyTheTablesColumns() {
        assertFalse(EpdmQueryFuncsEnum.IF.syntaxChecker("IF(famount > 1,ROUND(famount),0)").isStatus());
        assertEquals("表达式IF(famount > 1,'a)的括号或引号不匹配。", EpdmQueryFuncsEnum.IF.syntaxChecker("IF(famount > 1,'a)").getMessage());
        HashSet<String> columns = new HashSet<>(Arrays.asList("famount", "forg"));
        assertEquals("case when famount > 1 then round(famount, 2) else 0 end", EpdmQueryFuncsEnum.toSql("IF(famount > 1,ROUND(FAMOUNT,2),0)", columns));
        try {
            EpdmQueryFuncsEnum.toSql("UPPER(forg; drop table t_qa_sales)", columns);
            throw new AssertionError("refused");
        } catch (KDBizException e) {
            assertEquals("函数表达式配置错误：forg; drop table t_qa_sales。", e.getMessage());
        }
    }
}
