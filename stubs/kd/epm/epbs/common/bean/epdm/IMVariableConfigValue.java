// Stand-in for the base module's value of an integrated model's variable (kd.epm.epbs): an offset (of a
// variable the program computes), or the members of a dimension of a model, with their data type.
package kd.epm.epbs.common.bean.epdm;

import java.util.List;

public class IMVariableConfigValue {

    private int offset;

    private long modelId;

    private long dimensionId;

    private List<String> memberNumbers;

    private String dataType;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public List<String> getMemberNumbers() {
        return memberNumbers;
    }

    public void setMemberNumbers(List<String> memberNumbers) {
        this.memberNumbers = memberNumbers;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
