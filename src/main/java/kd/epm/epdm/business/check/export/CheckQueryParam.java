/*
 * Carries one export request as mutable state: the export factory reads the scenario to load its
 * routes, the report type to pick the model, then either the selected ids or the filter and order
 * to query rows, and the fields to write. Both lists start empty, so an unset selection falls back
 * to the filter and an unset field list to every field of the form.
 */
package kd.epm.epdm.business.check.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.check.enums.ReportType;

/**
 * What a check export works on: the scenario, period, report, the rows selected (or the filter and
 * order of the list), and the fields to write.
 */
public class CheckQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private long scenarioId;

    private long periodId;

    /**
     * Never null until set, so the export can test isEmpty directly; an empty list makes it use
     * the filter instead.
     */
    private List<Long> selectedIds = new ArrayList<>();

    /**
     * Null makes the export read the check sum model.
     */
    private ReportType reportType;

    private QFilter filter;

    private String orderBy;

    private List<String> exportFields = new ArrayList<>();

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Long> selectedIds) {
        // Copies the list, so later changes to the caller's list leave the selection alone; a null
        // argument throws NullPointerException.
        this.selectedIds = new ArrayList<>(selectedIds);
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public List<String> getExportFields() {
        return exportFields;
    }

    /**
     * Keeps the caller's list itself, unlike setSelectedIds, which copies.
     */
    public void setExportFields(List<String> exportFields) {
        this.exportFields = exportFields;
    }
}
