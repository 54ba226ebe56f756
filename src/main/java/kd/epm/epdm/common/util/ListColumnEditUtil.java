package kd.epm.epdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Predicate;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;

/**
 * Formats list cells.
 */
public class ListColumnEditUtil {

    /** A decimal cell shows two places; a zero shows empty in the columns the predicate names. */
    public static void formatDecimalAndHideZero(PackageDataEvent e, Predicate<String> hideZero) {
        Object value = e.getFormatValue();
        if (!(value instanceof BigDecimal)) {
            return;
        }
        BigDecimal decimal = (BigDecimal) value;
        String field = ((AbstractColumnDesc) e.getSource()).getFieldKey();
        e.setFormatValue(decimal.signum() == 0 && hideZero.test(field) ? "" : decimal.setScale(2, RoundingMode.HALF_UP).toPlainString());
    }
}
