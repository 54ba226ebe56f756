package kd.epm.epdm.business.check.model.record;

import java.io.Serializable;

/**
 * A check template (a row of epml_checktmpl): its number and name.
 */
public class CheckTmpl implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    private final String name;

    public CheckTmpl(String number, String name) {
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
