package kd.epm.epdm.formplugin.etl.bo;

/**
 * A parameter of an ETL task, as a row of its parameter entry holds it: number, name, value, type,
 * description, and whether it is preset (made from the task's filters, "1") or the user's ("0").
 */
public class EtlParamBO {

    private String number;

    private String name;

    private String value;

    private String type;

    private String desc;

    private String isPreset;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIsPreset() {
        return isPreset;
    }

    public void setIsPreset(String isPreset) {
        this.isPreset = isPreset;
    }
}
