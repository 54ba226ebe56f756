// Stand-in for the host platform's common filter column of a basedata field (kd.bos).
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends FilterColumn {

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
