// Stand-in for the host platform's form show parameters (kd.bos): which form, how, and with what.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String parentFormId;

    private FormConfig formConfig;

    private String formId;

    private String appId;

    private String caption;

    private OperationStatus status = OperationStatus.ADDNEW;

    private final OpenStyle openStyle = new OpenStyle();

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    private CloseCallBack closeCallBack;

    private String pageId;

    private String parentPageId;

    private boolean showTitle = true;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    /** A custom parameter, as the host hands it on to the page: serialized (an enum as its name). */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value instanceof Enum ? ((Enum<?>) value).name() : value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /** The page that opened this one. */
    public String getParentPageId() {
        return parentPageId;
    }

    /** The form of the page that opened this one. */
    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    /** The form's configuration the opener attached (the host keeps it with the page). */
    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    /** Custom parameters in place of those there are. */
    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        customParams.putAll(params);
    }

    /** Whether the opener checked the user's right to the form: the host checks none here. */
    public void setHasRight(boolean hasRight) {
    }
}
