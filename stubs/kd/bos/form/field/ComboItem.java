// Stand-in for the host platform's drop-down item (kd.bos): a caption and the value it stands for.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;

    private String value;

    private final boolean itemVisible;

    public ComboItem() {
        this(null, null, null, true);
    }

    public ComboItem(LocaleString caption, String value) {
        this(null, caption, value, true);
    }

    /** An item with an image (not kept here), shown or hidden. */
    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this.caption = caption;
        this.value = value;
        this.itemVisible = itemVisible;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value + "=" + caption + (itemVisible ? "" : " (hidden)");
    }
}
