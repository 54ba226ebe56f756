// Stand-in for the host platform's control metadata (kd.bos): a control's key, id, the control it
// sits in, caption, size, alignment, and in which statuses it shows ("init,new,edit,view,submit,audit";
// as a mask: new 1, edit 2, view 4, submit 16, audit 32).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {

    private String key;

    private String id;

    private String parentId;

    private LocaleString name;

    private String textAlign;

    private LocaleString width;

    private LocaleString height;

    private int fontSize;

    private Style style;

    private boolean hidden;

    private String visible = "init,new,edit,view";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public int getVisibleValue() {
        int value = 0;
        String[] names = {"new", "edit", "view", "", "submit", "audit"};
        for (int i = 0; i < names.length; i++) {
            if (!names[i].isEmpty() && visible.contains(names[i])) {
                value |= 1 << i;
            }
        }
        return value;
    }

    /** What the browser is sent of the control. */
    public Map<String, Object> createControl() {
        // This stub puts only key, name and width in the map; alignment, height, font size, style,
        // visibility and parent never reach it, unlike the platform's control.
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        if (name != null) {
            control.put("name", name.getLocaleValue());
        }
        if (width != null) {
            control.put("width", width.getLocaleValue());
        }
        return control;
    }
}
