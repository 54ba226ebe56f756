package kd.epm.epdm.business.di.enums;

/**
 * The kinds of target of a member map: a model's data structure (OLAP) or a data table.
 */
public enum DISrcrangePresetEnum {

    Olap("olap"),
    Table("table");

    private final String form;

    DISrcrangePresetEnum(String form) {
        this.form = form;
    }

    /** The value a target type field holds for the kind. */
    public String getForm() {
        return form;
    }
}
