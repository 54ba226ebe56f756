// Stand-in for the base module's context of a data permission check on a tree list (kd.epm.epbs): the
// entity, the tree, the app's handler and its parameters (the kind of permission asked is not kept: one kind is
// asked here).
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.business.permission.data.handler.BizDataPermHandler;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;

public class BizTreeListPermContext {

    private final String entityNumber;

    private Object customParam;

    private BizDataPermHandler handler;

    private DynamicTreeContext dynamicTreeContext;

    public BizTreeListPermContext(String entityNumber, DataPermTypeEnum permType) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    /** The tree the check is for. */
    public DynamicTreeContext getDynamicTreeContext() {
        return dynamicTreeContext;
    }

    public void setDynamicTreeContext(DynamicTreeContext dynamicTreeContext) {
        this.dynamicTreeContext = dynamicTreeContext;
    }

    public BizDataPermHandler getHandler() {
        return handler;
    }

    public void setHandler(BizDataPermHandler handler) {
        this.handler = handler;
    }
}
