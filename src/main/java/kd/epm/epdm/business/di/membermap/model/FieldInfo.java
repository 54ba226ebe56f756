package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;

/**
 * A field of a data model: its number, name and, of an entity, its type ("ENTRIES" for an entry); and
 * the id of the dimension it stands for, where it is one.
 */
public class FieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    private final String name;

    private String type;

    private long id;

    private String mdDimType;

    public FieldInfo(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public FieldInfo(long id, String number, String name, String type) {
        this(number, name);
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The kind of dimension of a field of a multidimensional model (MDDimTypeEnum), or null. */
    public String getMdDimType() {
        return mdDimType;
    }

    public void setMdDimType(String mdDimType) {
        this.mdDimType = mdDimType;
    }
}
