/*
 * Fixes the scenario and model at construction and gathers the parts of the query that may change:
 * the selected field keys as a set, so duplicates collapse, a list of filters, and an order
 * string.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * A query of one model of a scenario: the fields, filters and order.
 */
public class CheckBizModelQueryParam {

    private final long sceneId;

    private final CheckMainModelTypeEnum modelType;

    /**
     * A HashSet, so the selected keys keep no order; it starts empty rather than null.
     */
    private Set<String> selectFieldKeys = new HashSet<>();

    /**
     * Starts empty, and the getter hands out this live list, so callers can add filters to it
     * directly.
     */
    private List<QFilter> filters = new ArrayList<>();

    private String orderBy;

    public CheckBizModelQueryParam(long sceneId, CheckMainModelTypeEnum modelType) {
        this.sceneId = sceneId;
        this.modelType = modelType;
    }

    public long getSceneId() {
        return sceneId;
    }

    public CheckMainModelTypeEnum getModelType() {
        return modelType;
    }

    public Set<String> getSelectFieldKeys() {
        return selectFieldKeys;
    }

    public void setSelectFieldKeys(Set<String> selectFieldKeys) {
        this.selectFieldKeys = selectFieldKeys;
    }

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
}
