package kd.epm.epdm.common.integratedmode;

/** What became of a storage scheme when its dialog closed: saved (D), or saved and run (A). */
public enum StorageSchemeConfigStatusEnum {

    A("A"), D("D");

    private final String code;

    StorageSchemeConfigStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
