package kd.epm.epdm.common.check.enums;

/**
 * The sections of a scenario's fields: voucher head, line and extra fields, balance dimensions,
 * amounts and extra fields. Each has the prefix of its entry on the scenario form and the category
 * stored with its fields (epml_checkscenario.fields.fieldtype).
 */
public enum FieldCategoryEnum {

    VOUCHER_HEAD("vo_title_", "vo_head"),
    VOUCHER_LINE("vo_line_", "vo_line"),
    VOUCHER_IT("vo_it_", "vo_it"),
    DIMENSION("bl_title_", "dimension"),
    METRIC("bl_line_", "metric"),
    BALANCE_IT("bl_it_", "bl_it");

    private final String prefix;

    private final String category;

    FieldCategoryEnum(String prefix, String category) {
        this.prefix = prefix;
        this.category = category;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getCategory() {
        return category;
    }

    /** The section of the entry prefix, or null. */
    public static FieldCategoryEnum getByPrefix(String prefix) {
        for (FieldCategoryEnum category : values()) {
            if (category.prefix.equals(prefix)) {
                return category;
            }
        }
        return null;
    }

    /** The section of the stored category, or null. */
    public static FieldCategoryEnum getByCategory(String category) {
        for (FieldCategoryEnum section : values()) {
            if (section.category.equals(category)) {
                return section;
            }
        }
        return null;
    }
}
