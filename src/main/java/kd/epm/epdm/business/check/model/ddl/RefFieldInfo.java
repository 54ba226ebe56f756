package kd.epm.epdm.business.check.model.ddl;

import java.io.Serializable;

/**
 * What a field of a scenario refers to: the kind of reference, the entity (ref), the row picked (refid),
 * the field of the entity its values match (reffield), the fields shown and how they are joined.
 */
public class RefFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String refType;

    private String ref;

    private String reFid;

    private String refField;

    private String showfields;

    private String refsymbol;

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getReFid() {
        return reFid;
    }

    public void setReFid(String reFid) {
        this.reFid = reFid;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public String getShowfields() {
        return showfields;
    }

    public void setShowfields(String showfields) {
        this.showfields = showfields;
    }

    public String getRefsymbol() {
        return refsymbol;
    }

    public void setRefsymbol(String refsymbol) {
        this.refsymbol = refsymbol;
    }
}
