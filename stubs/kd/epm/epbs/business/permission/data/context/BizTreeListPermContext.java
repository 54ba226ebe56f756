// Stand-in for the base module's context of a data permission check on a tree list (kd.epm.epbs): the
// entity, the app's handler and its parameters (the kind of permission asked is not kept: one kind is
// asked here).
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.business.permission.data.handler.BizDataPermHandler;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class BizTreeListPermContext {

    private final String entityNumber;

    private Object customParam;

    private BizDataPermHandler handler;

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

    public BizDataPermHandler getHandler() {
        return handler;
    }

    public void setHandler(BizDataPermHandler handler) {
        this.handler = handler;
    }
}
