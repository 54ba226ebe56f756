// Stand-in for the host platform's data set (kd.bos): rows of a query, read once from the first to
// the last; closing it is all it needs. It joins another data set on a field of each (an inner join,
// with the fields picked from each side, "FIELD as ALIAS" renaming one) and orders its rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Map<String, Object>> rows;

    private int position;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return rowOf(rows.get(position++));
    }

    /** A row of the values, its fields in their order. */
    private static Row rowOf(Map<String, Object> values) {
        return new Row() {
            @Override
            public Object get(String field) {
                return values.get(field);
            }

            @Override
            public Object get(int index) {
                return new ArrayList<>(values.values()).get(index);
            }
        };
    }

    /** Whether the data set has no rows. */
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** The fields of the rows, in order. */
    public String[] getRowMeta() {
        Set<String> fields = new LinkedHashSet<>();
        rows.forEach(row -> fields.addAll(row.keySet()));
        return fields.toArray(new String[0]);
    }

    /** Hands each row not yet read to the action. */
    public void forEachRemaining(Consumer<Row> action) {
        while (hasNext()) {
            action.accept(next());
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** The rows from start (from 0), at most size of them. */
    public DataSet limit(int start, int size) {
        return new DataSet(new ArrayList<>(rows.subList(Math.min(start, rows.size()), Math.min(start + size, rows.size()))));
    }

    /** How many rows have a value of the field (distinct values only, when asked). */
    public int count(String field, boolean distinct) {
        return (int) (distinct ? rows.stream().map(row -> row.get(field)).filter(v -> v != null).distinct().count()
                : rows.stream().filter(row -> row.get(field) != null).count());
    }

    /** The rows in the order given, each item "FIELD" or "FIELD desc". */
    public DataSet orderBy(String[] order) {
        Comparator<Map<String, Object>> comparator = (a, b) -> 0;
        for (String item : order) {
            String[] parts = item.trim().split("\\s+");
            Comparator<Map<String, Object>> next = (a, b) -> QFilter.compare(a.get(parts[0]), b.get(parts[0]));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        sorted.sort(comparator);
        return new DataSet(sorted);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    @Override
    public void close() {
    }

    /** A join being built: the fields it joins on, then the fields it keeps. */
    public static class JoinDataSet {

        private final DataSet left;

        private final DataSet right;

        private String leftField;

        private String rightField;

        private String[] leftSelect;

        private String[] rightSelect;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinDataSet select(String[] leftSelect, String[] rightSelect) {
            this.leftSelect = leftSelect;
            this.rightSelect = rightSelect;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Map<String, Object> a : left.rows) {
                for (Map<String, Object> b : right.rows) {
                    if (a.get(leftField) != null && Objects.equals(String.valueOf(a.get(leftField)), String.valueOf(b.get(rightField)))) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        pick(row, a, leftSelect);
                        pick(row, b, rightSelect);
                        joined.add(row);
                    }
                }
            }
            return new DataSet(joined);
        }

        private static void pick(Map<String, Object> row, Map<String, Object> from, String[] fields) {
            for (String field : fields) {
                String[] nameAndAlias = field.trim().split("(?i)\\s+as\\s+");
                row.put(nameAndAlias.length > 1 ? nameAndAlias[1].trim() : nameAndAlias[0].trim(), from.get(nameAndAlias[0].trim()));
            }
        }
    }
}
