/*
 * Holds one calculated field as a plain bean: each of its five string properties is read and
 * written through its own getter and setter, with no checks, so any of them may be null.
 */
package kd.epm.epdm.common.integratedmode;

/** A calculated field of an integrated model: its code, name, script of supported functions and type. */
public class CalcField {

    private String id;
    private String number;
    private String name;
    private String script;
    /**
     * Kept as free text; nothing here checks it against a set of types.
     */
    private String dataType;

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

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
