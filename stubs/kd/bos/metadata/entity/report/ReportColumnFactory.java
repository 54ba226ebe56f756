// Stand-in for the host platform's report column factory (kd.bos): a column of each kind, by caption
// and field.
package kd.bos.metadata.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.ValueMapItem;

public class ReportColumnFactory {

    private static ReportColumn column(LocaleString caption, String fieldKey, String fieldType) {
        ReportColumn column = new ReportColumn(fieldKey);
        column.setCaption(caption);
        column.setFieldType(fieldType);
        return column;
    }

    public static ReportColumn createTextColumn(LocaleString caption, String fieldKey) {
        return column(caption, fieldKey, "text");
    }

    /**
     * This stub drops the precision here, and the mask, base entity, display property, combo type
     * and items below; the platform's factory applies them to the column.
     */
    public static ReportColumn createDecimalColumn(LocaleString caption, String fieldKey, int precision) {
        return column(caption, fieldKey, "decimal");
    }

    public static ReportColumn createIntegerColumn(LocaleString caption, String fieldKey) {
        return column(caption, fieldKey, "integer");
    }

    public static ReportColumn createDateTimeColumn(LocaleString caption, String fieldKey, String mask) {
        return column(caption, fieldKey, "datetime");
    }

    public static ReportColumn createBaseDataColumn(LocaleString caption, String fieldKey, String baseEntityId, String displayProp) {
        return column(caption, fieldKey, "basedata");
    }

    public static ReportColumn createComboColumn(LocaleString caption, String fieldKey, int type, List<ValueMapItem> items) {
        return column(caption, fieldKey, "combo");
    }
}
