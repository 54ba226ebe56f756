// Stand-in for the host platform's list column (kd.bos): a field shown in a list, and its header text.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {

    private final String listFieldKey;

    private boolean hyperlink;

    private LocaleString caption;

    private int visible = 1;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    /** Where the column shows (0: hidden). */
    public int getVisible() {
        return visible;
    }

    /** Ordering and filtering by a column is the browser's part; nothing to keep here. */
    @Override
    public void setBlankFieldCanOrderAndFilter(boolean can) {
    }

    @Override
    public void setColumnFilter(boolean columnFilter) {
    }

    @Override
    public void setColumnOrder(boolean columnOrder) {
    }
}
