/*
 * Holds the definition of an OLAP quota and the paging of a query over it as plain mutable state.
 * The three-argument constructor sets the app and the model and business model ids. Every other
 * part, including the numbers, the aggregation, the dimensions and the format, is set afterwards
 * through setters. Anything not set stays null, or zero for the page fields.
 */
package kd.epm.epdm.business.quota.model;

import java.util.List;

/**
 * What an OLAP quota computes: the app, its model and business model, the aggregation and its expression
 * over measures, the dimensions of the result (with their members), the filter dimensions, the number
 * format; and the page of a query.
 */
public class OlapDetail {

    private String app;

    /**
     * The model and business model are each kept both by id and by number; the two forms are set
     * independently and nothing here keeps them in step.
     */
    private Long modelId;

    private Long bizModelId;

    private String modelNumber;

    private String bizModelNumber;

    private String gmethod;

    private String expression;

    /**
     * The dimensions that make up the result, each with its included and excluded members; they
     * are kept apart from the filter dimensions below.
     */
    private List<OlapDetailDim> dims;

    private List<OlapDetailDim> filterDims;

    private NumericFormat numericFormat;

    /**
     * Page and page size are primitives, so an unset query page reads as 0 rather than null.
     */
    private int page;

    private int pageSize;

    public OlapDetail() {
    }

    public OlapDetail(String app, Long modelId, Long bizModelId) {
        this.app = app;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public String getGmethod() {
        return gmethod;
    }

    public void setGmethod(String gmethod) {
        this.gmethod = gmethod;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public List<OlapDetailDim> getDims() {
        return dims;
    }

    public void setDims(List<OlapDetailDim> dims) {
        this.dims = dims;
    }

    public List<OlapDetailDim> getFilterDims() {
        return filterDims;
    }

    public void setFilterDims(List<OlapDetailDim> filterDims) {
        this.filterDims = filterDims;
    }

    public NumericFormat getNumericFormat() {
        return numericFormat;
    }

    public void setNumericFormat(NumericFormat numericFormat) {
        this.numericFormat = numericFormat;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
