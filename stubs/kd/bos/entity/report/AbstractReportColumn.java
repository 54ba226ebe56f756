// Stand-in for the host platform's report column base (kd.bos): a column or a group of columns.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
