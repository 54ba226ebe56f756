// Stand-in for the base module's settings of a picker of the members of a dimension (kd.epm.epbs): the
// model, dimension and view, and whether several members may be picked.
package kd.epm.epbs.common.bean;

import java.io.Serializable;

public class DimMemF7Bean implements Serializable {

    private static final long serialVersionUID = 1L;

    private long modelId;

    private String dimNumber;

    private String viewNumber;

    private boolean multiSelect;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** Whether the members offered are those the user may use: every member here. */
    public boolean isVerifyPerm() {
        return false;
    }
}
