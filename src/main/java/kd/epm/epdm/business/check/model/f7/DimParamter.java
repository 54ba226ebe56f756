package kd.epm.epdm.business.check.model.f7;

import java.io.Serializable;

/**
 * A member picked for a dimension: its number and the name shown for it.
 */
public class DimParamter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String refNumber;

    private String showname;

    public DimParamter() {
    }

    public DimParamter(String refNumber, String showname) {
        this.refNumber = refNumber;
        this.showname = showname;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public String getShowname() {
        return showname;
    }

    public void setShowname(String showname) {
        this.showname = showname;
    }

    /** The member as shown: "name(number)", or the number alone when it has no name. */
    public String toPlantString() {
        return showname == null || showname.isEmpty() ? refNumber : String.format("%s(%s)", showname, refNumber);
    }

    @Override
    public String toString() {
        return toPlantString();
    }
}
