/*
 * Holds one field of an integrated model's node as a plain bean, with a getter and setter for each
 * property and no checks on the values set.
 */
package kd.epm.epdm.common.integratedmode;

/** A field of a node of an integrated model: read from the table of the node numbered "fromTable". */
public class TableField {

    private String id;
    private String number;
    private String name;
    private String dataType;
    /**
     * Both flags start as false, but being boxed they can still be set to null.
     */
    private Boolean required = false;
    private Boolean checked = false;
    /**
     * A primitive int, so a field whose source table was never set reads 0.
     */
    private int fromTable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public int getFromTable() {
        return fromTable;
    }

    public void setFromTable(int fromTable) {
        this.fromTable = fromTable;
    }
}
