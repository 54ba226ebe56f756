package kd.epm.epdm.business.quota.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/** The member pickers of the apps whose dimensions quotas and integrated models use. */
public class QuotaHelper {

    private static final QuotaHelper INSTANCE = new QuotaHelper();

    public static QuotaHelper get() {
        return INSTANCE;
    }

    /** The page of the app that adapts its member picker to a page showing it inside itself. */
    public String getMemberF7FormId(String app) {
        return app + "_memberf7_adapt";
    }

    /** The parameters of the app's member picker adapter page, shown inside the page (the caller names the panel). */
    public FormShowParameter initMemberF7AdaptPage(String app, java.util.Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(getMemberF7FormId(app));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        return parameter;
    }
}
