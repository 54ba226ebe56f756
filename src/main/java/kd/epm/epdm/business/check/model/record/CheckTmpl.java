package kd.epm.epdm.business.check.model.record;

import java.io.Serializable;

/**
 * A check template (a row of epml_checktmpl): its number, name and whether it is enabled.
 */
public class CheckTmpl implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    private final String name;

    private final boolean status;

    public CheckTmpl(String number, String name, boolean status) {
        this.number = number;
        this.name = name;
        this.status = status;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** Whether the template is enabled. */
    public boolean isStatus() {
        return status;
    }
}
