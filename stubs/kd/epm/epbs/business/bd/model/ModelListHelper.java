// Stand-in for the base module's model list helper (kd.epm.epbs): an app sees its own models.
package kd.epm.epbs.business.bd.model;

import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelListHelper {

    public static AppTypeEnum[] getModelEffectiveApps(AppTypeEnum appType) {
        return appType == null ? new AppTypeEnum[0] : new AppTypeEnum[]{appType};
    }
}
