/*
 * Base-data F7 parameter that returns two fixed form ids in place of the inherited ones.
 */
package kd.epm.epdm.formplugin.check.model;

import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;

public class CheckEpmlBaseDataF7Parameter extends BaseDataF7Parameter {

    public String getF7FormId() {
        return "emr_baseobjectf7";
    }

    public String getBaseDataF7FormId() {
        return "emr_basedataf7";
    }

}
