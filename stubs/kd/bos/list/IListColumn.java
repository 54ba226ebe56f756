// Stand-in for the host platform's list column contract (kd.bos).
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    /** The column's header text. */
    void setCaption(kd.bos.dataentity.entity.LocaleString caption);

    void setHyperlink(boolean hyperlink);

    /** Where the column shows (0: nowhere, hidden). */
    void setVisible(int visible);

    /** Whether an empty field of the column can be ordered and filtered by. */
    void setBlankFieldCanOrderAndFilter(boolean can);

    void setColumnFilter(boolean filter);

    void setColumnOrder(boolean order);
}
