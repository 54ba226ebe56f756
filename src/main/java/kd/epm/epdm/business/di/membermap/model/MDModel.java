package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;

/**
 * A model (system) of an app, with the business model (data set or data subject) chosen in it.
 */
public class MDModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String app;

    private final Long modelId;

    private final String number;

    private boolean cmOrEb;

    private Long busModelId;

    private String busModelNumber;

    public MDModel(String app, Long modelId, String number, Long busModelId, String busModelNumber) {
        this.app = app;
        this.modelId = modelId;
        this.number = number;
        this.busModelId = busModelId;
        this.busModelNumber = busModelNumber;
    }

    public void setCmOrEb(boolean cmOrEb) {
        this.cmOrEb = cmOrEb;
    }

    public String getApp() {
        return app;
    }

    public Long getModelId() {
        return modelId;
    }

    /** The number of the model (system). */
    public String getShowNumber() {
        return number;
    }

    /** The business model chosen, or null. */
    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public void setBusModelNumber(String busModelNumber) {
        this.busModelNumber = busModelNumber;
    }
}
