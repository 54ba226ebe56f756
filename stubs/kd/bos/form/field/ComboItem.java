// Stand-in for the host platform's drop-down item (kd.bos): a caption and the value it stands for.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private final LocaleString caption;

    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
