// Stand-in for the host platform's languages (kd.bos): the current one is read from the setting host.lang.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return valueOf(System.getProperty("host.lang", "zh_CN"));
    }

    public String getLangTag() {
        return name();
    }
}
