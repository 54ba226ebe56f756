// Stand-in for the host platform's data set row (kd.bos): values by field name.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(String field);

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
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
