package kd.epm.epdm.business.check.model.ddl;

import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * A change of many rows of one model of a scenario (an update or a deletion).
 */
public class CheckBizModelMultParam {

    private final long sceneId;

    private final CheckMainModelTypeEnum modelType;

    public CheckBizModelMultParam(long sceneId, CheckMainModelTypeEnum modelType) {
        this.sceneId = sceneId;
        this.modelType = modelType;
    }

    public long getSceneId() {
        return sceneId;
    }

    public CheckMainModelTypeEnum getModelType() {
        return modelType;
    }
}
