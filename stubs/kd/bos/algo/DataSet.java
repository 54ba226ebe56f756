// Stand-in for the host platform's data set (kd.bos): rows of a query, read once from the first to
// the last; closing it is all it needs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
        Map<String, Object> row = rows.get(position++);
        return row::get;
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

    @Override
    public void close() {
    }
}
