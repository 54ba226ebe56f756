// Stand-in for the base module's service of a data role's permission page (kd.epm.epbs): the kinds of
// business it assigns (rows of a business, or of a reference model), and the reference model of a data model
// business.
package kd.epm.epbs.business.permission.authset;

import kd.epm.epbs.common.enums.AuthBizTypeEnum;

public class DataPermAssignPluginService {

    private AuthBizTypeEnum[] bizTypeEnums = {AuthBizTypeEnum.BIZ};

    private long refmodelId;

    public AuthBizTypeEnum[] getBizTypeEnums() {
        return bizTypeEnums;
    }

    public void setBizTypeEnums(AuthBizTypeEnum[] bizTypeEnums) {
        this.bizTypeEnums = bizTypeEnums;
    }

    public void setRefmodelId(long refmodelId) {
        this.refmodelId = refmodelId;
    }
}
