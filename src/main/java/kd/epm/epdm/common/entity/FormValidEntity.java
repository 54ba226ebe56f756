package kd.epm.epdm.common.entity;

/** The result of checking a page's values: whether they pass, and the message telling why not. */
public class FormValidEntity {

    private final boolean valid;

    private final String message;

    public FormValidEntity(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean isTrue() {
        return valid;
    }

    public String message() {
        return message;
    }
}
