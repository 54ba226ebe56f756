// Stand-in for the host platform's report column group (kd.bos): a header over the columns under it.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumnGroup extends AbstractReportColumn {

    private String fieldKey;

    private LocaleString caption;

    private final List<AbstractReportColumn> children = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
