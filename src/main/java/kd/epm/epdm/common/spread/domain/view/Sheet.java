package kd.epm.epdm.common.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.epm.epdm.common.spread.domain.Cell;

/**
 * A sheet of the server's copy of a spreadsheet: its cells by row and column (a cell is made when it is
 * first asked for), the rows and columns it reaches, and the objects the plug-ins keep on it.
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private TreeMap<Integer, TreeMap<Integer, Cell>> rows = new TreeMap<>();

    private int maxColumnCount;

    private final Map<String, Object> userObject = new HashMap<>();

    public Sheet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Cell getCell(int row, int col) {
        TreeMap<Integer, Cell> cells = rows.computeIfAbsent(row, r -> new TreeMap<>());
        maxColumnCount = Math.max(maxColumnCount, col + 1);
        return cells.computeIfAbsent(col, c -> new Cell(row, c));
    }

    public int getMaxRowCount() {
        return rows.isEmpty() ? 0 : rows.lastKey() + 1;
    }

    public int getMaxColumnCount() {
        return maxColumnCount;
    }

    public void putUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    /** Inserts count empty rows at the row: those from it move down. */
    public void insertRows(int row, int count) {
        TreeMap<Integer, TreeMap<Integer, Cell>> moved = new TreeMap<>();
        rows.forEach((r, cells) -> moved.put(r < row ? r : r + count, cells));
        moved.tailMap(row + count).values().forEach(cells -> cells.values().forEach(cell -> cell.shift(count, 0)));
        rows = moved;
    }

    /** Removes count rows from the row: those below move up. */
    public void removeRows(int row, int count) {
        TreeMap<Integer, TreeMap<Integer, Cell>> moved = new TreeMap<>();
        rows.forEach((r, cells) -> {
            if (r >= row + count) {
                cells.values().forEach(cell -> cell.shift(-count, 0));
                moved.put(r - count, cells);
            } else if (r < row) {
                moved.put(r, cells);
            }
        });
        rows = moved;
    }

    /** Inserts count empty columns at the column: those from it move right. */
    public void insertCols(int col, int count) {
        for (TreeMap<Integer, Cell> cells : rows.values()) {
            List<Cell> right = new ArrayList<>(cells.tailMap(col).values());
            right.forEach(cell -> cells.remove(cell.getCol()));
            right.forEach(cell -> {
                cell.shift(0, count);
                cells.put(cell.getCol(), cell);
            });
        }
        maxColumnCount = maxColumnCount > col ? maxColumnCount + count : maxColumnCount;
    }

    /** Removes count columns from the column: those right of them move left. */
    public void removeCols(int col, int count) {
        for (TreeMap<Integer, Cell> cells : rows.values()) {
            List<Cell> right = new ArrayList<>(cells.tailMap(col).values());
            right.forEach(cell -> cells.remove(cell.getCol()));
            right.stream().filter(cell -> cell.getCol() >= col + count).forEach(cell -> {
                cell.shift(0, -count);
                cells.put(cell.getCol(), cell);
            });
        }
        maxColumnCount = Math.max(Math.min(col, maxColumnCount), maxColumnCount - count);
    }
}
