// Stand-in for the base module's tree settings (kd.epm.epbs): which entity, fields and order a tree is
// built from, the node to focus and the root's name.
package kd.epm.epbs.common.tree;

import kd.epm.epbs.common.enums.ShowTypeEnum;

public class DynamicTreeContext {

    private final String entityName;

    private String selectFields;

    private String orderby;

    private String focusTreeId;

    private String rootName;

    private ShowTypeEnum showTypeEnum = ShowTypeEnum.NAME;

    public DynamicTreeContext(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public String getFocusTreeId() {
        return focusTreeId;
    }

    public void setFocusTreeId(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }

    public ShowTypeEnum getShowTypeEnum() {
        return showTypeEnum;
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }
}
