package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;

/**
 * A data model chosen as a target: its id, and the business model (data set or data subject) of its
 * system, when it has one.
 */
public class ModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelid;

    private final MDModel mdModel;

    public ModelInfo(long modelid, MDModel mdModel) {
        this.modelid = modelid;
        this.mdModel = mdModel;
    }

    public long getModelid() {
        return modelid;
    }

    public MDModel getMdModel() {
        return mdModel;
    }
}
