// Stand-in for the base module's errors of the apps' open APIs (kd.epm.epbs): their codes, and whether the
// message of a code is one for the user (each of these is).
package kd.epm.epbs.common.openapi;

public enum AppOpenApiError {
    MODEL_NOT_EXIST("model_not_exist"), BIZMODEL_NOT_EXIST("bizmodel_not_exist");

    private final String code;

    AppOpenApiError(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static boolean showErrorMsg(String code) {
        for (AppOpenApiError error : values()) {
            if (error.code.equals(code)) {
                return true;
            }
        }
        return false;
    }
}
