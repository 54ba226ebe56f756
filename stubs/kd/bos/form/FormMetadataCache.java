// Stand-in for the host platform's cache of form settings (kd.bos): a form's entity is the form's own number here.
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }

    /** The settings of a form. */
    public static class FormConfig {

        private final String formId;

        FormConfig(String formId) {
            this.formId = formId;
        }

        public String getEntityTypeId() {
            return formId;
        }
    }
}
