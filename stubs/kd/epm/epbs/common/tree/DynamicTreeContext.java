// Stand-in for the base module's tree settings (kd.epm.epbs): which entity, rows, fields and order a tree
// is built from, the node to focus (or its root's first child), the root's name and how nodes show; it
// travels serialized to the tree F7 it opens.
package kd.epm.epbs.common.tree;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class DynamicTreeContext implements Serializable {

    private final String entityName;

    private String selectFields = "id,number,name,parent";

    private String orderby;

    private String focusTreeId;

    private String rootName;

    private ShowTypeEnum showTypeEnum = ShowTypeEnum.NAME;

    private QFilter[] qFilters;

    private boolean clickFirstChild;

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

    public void setShowTypeEnum(ShowTypeEnum showTypeEnum) {
        this.showTypeEnum = showTypeEnum;
    }

    /** The rows of the entity the tree shows; null shows all. */
    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public boolean isClickFirstChild() {
        return clickFirstChild;
    }

    /** With no node to focus, the root's first child takes the focus. */
    public void setClickFirstChild(boolean clickFirstChild) {
        this.clickFirstChild = clickFirstChild;
    }

    /** A display setting of the tree: the browser's part, nothing to keep here. */
    public void addTreeBooleanProp(boolean value, TreePropEnum prop) {
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }
}
