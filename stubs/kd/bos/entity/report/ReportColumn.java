// Stand-in for the host platform's report column (kd.bos): the field a cell of a report shows.
package kd.bos.entity.report;

public class ReportColumn {

    private final String fieldKey;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
