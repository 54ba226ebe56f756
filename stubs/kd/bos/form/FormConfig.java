// Stand-in for the host platform's configuration of a form (kd.bos): its form, its entity (the form's own
// number here) and the form of its F7 list.
package kd.bos.form;

public class FormConfig {

    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityTypeId() {
        return formId;
    }

    /** The list form a basedata F7 of the entity shows: the host's standard one. */
    public String getF7ListFormId() {
        return "bos_listf7";
    }
}
