// Stand-in for the base module's key of a per-user form setting (kd.epm.epbs): what, on which form, in
// which app.
package kd.epm.epbs.common.user;

public class UserFormConfigBean {

    private final Long key;

    private final String formId;

    private final String appId;

    public UserFormConfigBean(Long key, String formId, String appId) {
        this.key = key;
        this.formId = formId;
        this.appId = appId;
    }

    public Long getKey() {
        return key;
    }

    public String getFormId() {
        return formId;
    }

    public String getAppId() {
        return appId;
    }
}
