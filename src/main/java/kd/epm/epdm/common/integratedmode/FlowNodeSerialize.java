package kd.epm.epdm.common.integratedmode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of an integrated model's flow: a data model read under its alias number (an input node), or a
 * node joining the nodes that feed it ("joinOn": the field of the left input equal to each field of the
 * right one). Its fields are those it reads (checked: given out); "fieldRenames" the output names of
 * fields (by unique name); "calcFields" the calculated fields it adds.
 */
public class FlowNodeSerialize {

    private String id;
    private String name;
    private int aliasNumber;
    private Long dataModelId;
    private String joinType;
    private Map<String, String> joinOn = new HashMap<>();
    private List<TableField> fields = new ArrayList<>();
    private Map<String, String> fieldRenames = new HashMap<>();
    private List<CalcField> calcFields = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAliasNumber() {
        return aliasNumber;
    }

    public void setAliasNumber(int aliasNumber) {
        this.aliasNumber = aliasNumber;
    }

    public Long getDataModelId() {
        return dataModelId;
    }

    public void setDataModelId(Long dataModelId) {
        this.dataModelId = dataModelId;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public Map<String, String> getJoinOn() {
        return joinOn;
    }

    public void setJoinOn(Map<String, String> joinOn) {
        this.joinOn = joinOn == null ? new HashMap<>() : joinOn;
    }

    public List<TableField> getFields() {
        return fields;
    }

    public void setFields(List<TableField> fields) {
        this.fields = fields == null ? new ArrayList<>() : fields;
    }

    public Map<String, String> getFieldRenames() {
        return fieldRenames;
    }

    public void setFieldRenames(Map<String, String> fieldRenames) {
        this.fieldRenames = fieldRenames == null ? new HashMap<>() : fieldRenames;
    }

    public List<CalcField> getCalcFields() {
        return calcFields;
    }

    public void setCalcFields(List<CalcField> calcFields) {
        this.calcFields = calcFields == null ? new ArrayList<>() : calcFields;
    }
}
