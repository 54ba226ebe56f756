/*
 * Serializable holder for the inputs of a check report query. It carries the scenario and the
 * period as pairs of a Long and a String, the report type, a list of QFilter conditions on base
 * fields, an order-by field and the parameter for building columns. Every field has a plain getter
 * and setter, and no field is checked or copied.
 */
package kd.epm.epdm.formplugin.check.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.common.check.enums.ReportType;

public class CheckReportQueryParam implements Serializable {

    /**
     * Both pairs, and the report type, order-by field and column parameter, stay null until their
     * setter is called.
     */
    private Pair<Long, String> scenarioPair; // 情景
    private Pair<Long, String> periodPair; // 时期



    private ReportType reportType; // 报告类型

    /**
     * Starts as an empty list with initial capacity 16, so getFilters returns an empty list rather
     * than null until setFilters replaces the reference, which may itself be null.
     */
    private List<QFilter> filters = new ArrayList<>(16); // 基础字段过滤

    private String orderBy; // 排序字段

    private CheckCreateColumnParam createColumnParam;

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public CheckCreateColumnParam getCreateColumnParam() {
        return createColumnParam;
    }

    public void setCreateColumnParam(CheckCreateColumnParam createColumnParam) {
        this.createColumnParam = createColumnParam;
    }


    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public Pair<Long, String> getScenarioPair() {
        return scenarioPair;
    }

    public void setScenarioPair(Pair<Long, String> scenarioPair) {
        this.scenarioPair = scenarioPair;
    }

    public Pair<Long, String> getPeriodPair() {
        return periodPair;
    }

    public void setPeriodPair(Pair<Long, String> periodPair) {
        this.periodPair = periodPair;
    }
}
