// Stand-in for the host platform's list column (kd.bos): a field shown in a list.
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String listFieldKey;

    private boolean hyperlink;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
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
