package kd.epm.epdm.business.check.model.elim;

import java.io.Serializable;

/**
 * An elimination template (a row of epml_elinplan): its number and name.
 */
public class ElimTmpl implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    private final String name;

    public ElimTmpl(String number, String name) {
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
