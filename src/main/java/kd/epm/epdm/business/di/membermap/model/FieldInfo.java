package kd.epm.epdm.business.di.membermap.model;

/**
 * A field of a data model: its number and name.
 */
public class FieldInfo {

    private final String number;

    private final String name;

    public FieldInfo(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
