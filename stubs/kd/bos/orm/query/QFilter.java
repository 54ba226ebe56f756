// Stand-in for the host platform's query filter (kd.bos): property, operator and value, joined with
// and/or (evaluated left to right), tested against stored rows by the in-memory store.
package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements java.io.Serializable {

    private static final long serialVersionUID = -2325140399567933566L;

    private String property;

    private final String cp;

    private Object value;

    private final List<QFilter> nests = new ArrayList<>();

    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** A filter of a condition written "PROPERTY OP VALUE" ("1=2"; a number, else the text, quotes taken off). */
    public static QFilter of(String condition) {
        java.util.regex.Matcher m = Pattern.compile("^\\s*(\\S+?)\\s*(<>|!=|>=|<=|=|>|<)\\s*(.+?)\\s*$").matcher(condition);
        if (!m.matches()) {
            throw new IllegalArgumentException("QFilter condition not supported: " + condition);
        }
        String text = m.group(3);
        Object value = text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text.replaceAll("^'(.*)'$", "$1");
        return new QFilter(m.group(1), m.group(2), value);
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(false);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a row passes; the resolver gives the row's value of a property path. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(resolver) : result || nests.get(i).test(resolver);
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        // A numeric property such as "1" is a constant, as in SQL.
        Object actual = property.matches("\\d+") ? Long.valueOf(property) : resolver.apply(property);
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "<>":
            case "!=":
                // A null stored value counts here as differing from any non-null value, so the row
                // passes; SQL, which the platform's real filter becomes, gives unknown for NULL <>
                // value and leaves the row out.
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                // A null stored value passes "not in" here, and "not like" below, whereas SQL's
                // NOT IN and NOT LIKE give unknown for NULL and leave the row out.
                return values().stream().noneMatch(v -> compare(actual, v) == 0);
            case "like":
                return actual != null && like(actual.toString());
            case "not like":
                return actual == null || !like(actual.toString());
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private boolean like(String actual) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual).matches();
    }

    /** Orders two stored values: numbers by value, booleans against 1/0, dates (a stored time text too), else as text. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(isTrue(a), isTrue(b));
        }
        if (a instanceof Date && b instanceof String && ((String) b).matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            b = dateOf((String) b);
        } else if (b instanceof Date && a instanceof String && ((String) a).matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            a = dateOf((String) a);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A stored time written "yyyy-MM-dd[ HH:mm:ss]". */
    private static Date dateOf(String text) {
        String time = text.trim();
        return java.sql.Timestamp.valueOf(time.length() == 10 ? time + " 00:00:00" : time);
    }

    private static boolean isTrue(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The filter as text, as it travels between pages: JSON {property, cp, value, nests: [{and, filter}]}. */
    public String toSerializedString() {
        return JSON.toJSONString(serialized());
    }

    /** The filter of its text (toSerializedString). */
    public static QFilter fromSerializedString(String text) {
        return deserialized(JSON.parseObject(text));
    }

    private static QFilter deserialized(Map<String, Object> text) {
        QFilter filter = new QFilter((String) text.get("property"), (String) text.get("cp"), text.get("value"));
        for (Object nest : (List<?>) text.get("nests")) {
            Map<String, Object> item = (Map<String, Object>) nest;
            QFilter nested = deserialized((Map<String, Object>) item.get("filter"));
            if (Boolean.TRUE.equals(item.get("and"))) {
                filter.and(nested);
            } else {
                filter.or(nested);
            }
        }
        return filter;
    }

    private Map<String, Object> serialized() {
        Map<String, Object> text = new LinkedHashMap<>();
        text.put("property", property);
        text.put("cp", cp);
        text.put("value", value);
        List<Map<String, Object>> nested = new ArrayList<>();
        for (int i = 0; i < nests.size(); i++) {
            Map<String, Object> nest = new LinkedHashMap<>();
            nest.put("and", nestIsAnd.get(i));
            nest.put("filter", nests.get(i).serialized());
            nested.add(nest);
        }
        text.put("nests", nested);
        return text;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + (value instanceof Object[] ? Arrays.asList((Object[]) value) : value) + (nests.isEmpty() ? "" : " " + nests);
    }
}
