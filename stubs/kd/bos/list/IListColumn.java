// Stand-in for the host platform's list column contract (kd.bos).
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    void setHyperlink(boolean hyperlink);
}
