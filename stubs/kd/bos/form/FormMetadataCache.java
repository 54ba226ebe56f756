// Stand-in for the host platform's cache of form metadata (kd.bos): the configuration of a form, and of a
// list only when metadata.json declares it (else none).
package kd.bos.form;

import kd.bos.servicehelper.MetadataServiceHelper;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }

    public static FormConfig getListFormConfig(String formId) {
        return MetadataServiceHelper.section("entities").containsKey(formId) ? new FormConfig(formId) : null;
    }
}
