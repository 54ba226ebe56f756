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
}
