// Stand-in for the host platform's multi-language string (kd.bos): one language only.
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.Collections;

public class LocaleString implements ILocaleString, java.io.Serializable {

    private static final long serialVersionUID = 2411753542634308342L;

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public Collection<String> values() {
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    @Override
    public boolean isEmpty() {
        return value == null;
    }

    /** The text in simplified Chinese: the one text here. */
    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /** The texts by language: the one text, in the user's language. */
    public java.util.Set<java.util.Map.Entry<String, String>> entrySet() {
        return java.util.Collections.singletonMap(kd.bos.context.RequestContext.get().getLang().toString(), value).entrySet();
    }
}
