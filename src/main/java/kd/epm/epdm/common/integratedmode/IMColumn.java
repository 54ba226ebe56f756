package kd.epm.epdm.common.integratedmode;

/** A column of an integrated model's preview: the field's output number, its name and data type. */
public class IMColumn {

    private String number;
    private String name;
    private String dataType;

    public IMColumn(String number, String name, String dataType) {
        this.number = number;
        this.name = name;
        this.dataType = dataType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }
}
