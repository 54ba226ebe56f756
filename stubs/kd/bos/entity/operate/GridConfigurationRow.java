// Stand-in for the host platform's column setting of a grid (kd.bos): a column's caption, width,
// alignment and key, whether it is hidden, and the columns of a group.
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow {

    private final String name;

    private final int width;

    private final String textAlign;

    private final String fieldKey;

    private boolean hide;

    private List<GridConfigurationRow> children;

    public GridConfigurationRow(LocaleString name, int width, String textAlign, String fieldKey) {
        this.name = name == null ? null : name.getLocaleValue();
        this.width = width;
        this.textAlign = textAlign;
        this.fieldKey = fieldKey;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public List<GridConfigurationRow> getChildren() {
        return children;
    }

    public void setChildren(List<GridConfigurationRow> children) {
        this.children = children;
    }
}
