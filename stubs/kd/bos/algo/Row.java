// Stand-in for the host platform's data set row (kd.bos): values by field name.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(String field);

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    /** The value of the field at the place (from 0), in the order of the row's fields. */
    default Object get(int index) {
        throw new UnsupportedOperationException("a row of no order of fields");
    }

    default Long getLong(int index) {
        Object value = get(index);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    default Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    default BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
