package kd.epm.epdm.business.di.enums;

/**
 * The kinds of target of a member map: a model's data structure (OLAP) or a data table; they are also the
 * preset source ranges of a member map: a folder of each kind of source model, and the public range (the
 * members of the target's own dimensions, apart from any source model), each by its number, label and name.
 */
public enum DISrcrangePresetEnum {

    Olap("olap", true, "多维模型"),
    Table("table", true, "数据表"),
    Public("", false, "公共");

    private final String form;

    private final boolean folder;

    private final String name;

    DISrcrangePresetEnum(String form, boolean folder, String name) {
        this.form = form;
        this.folder = folder;
        this.name = name;
    }

    /** The value a target type field holds for the kind ("" for the public range). */
    public String getForm() {
        return form;
    }

    /** The number and label of the preset range. */
    public String getLabel() {
        return name().toLowerCase();
    }

    public boolean isFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    /** The preset of the number of a preset range, or null. */
    public static DISrcrangePresetEnum get(String number) {
        return getByLabel(number);
    }

    /** The preset of the label, or null. */
    public static DISrcrangePresetEnum getByLabel(String label) {
        for (DISrcrangePresetEnum preset : values()) {
            if (preset.getLabel().equals(label)) {
                return preset;
            }
        }
        return null;
    }
}
