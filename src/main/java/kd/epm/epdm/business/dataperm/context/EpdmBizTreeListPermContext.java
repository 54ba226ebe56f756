package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * The context of a data permission check on a tree list of this app.
 */
public class EpdmBizTreeListPermContext extends BizTreeListPermContext {

    public EpdmBizTreeListPermContext(String entityNumber, DataPermTypeEnum permType) {
        super(entityNumber, permType);
    }
}
