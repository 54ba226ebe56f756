// Stand-in for the host platform's report column of numbers (kd.bos): whether it sums.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {

    private int summary;

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public int getSummary() {
        return summary;
    }
}
