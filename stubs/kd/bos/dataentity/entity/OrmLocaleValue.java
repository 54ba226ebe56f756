// Stand-in for the host platform's multi-language value of a field (kd.bos): its texts by language (a map);
// here the one language is the user's (Lang).
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

public class OrmLocaleValue extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /** No text in any language. */
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    /** The text in the user's language, else the first. */
    @Override
    public String getLocaleValue() {
        String text = get(Lang.get().name());
        return text != null || isEmpty() ? text : values().iterator().next();
    }

    /** The text in the default language: the one text here. */
    public String getDefaultItem() {
        return getLocaleValue();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
