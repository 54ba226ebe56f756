package kd.epm.epdm.common.spread.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A rectangle of cells: its first row and column, and how many rows and columns.
 */
public class CellColorRange {

    private final int row;

    private final int col;

    private final int rowCount;

    private final int colCount;

    public CellColorRange(int row, int col, int rowCount, int colCount) {
        this.row = row;
        this.col = col;
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    /** The ranges as the browser takes them, {r, c, rc, cc} each. */
    public static List<Map<String, Object>> transToCellMaps(List<CellColorRange> ranges) {
        List<Map<String, Object>> maps = new ArrayList<>(ranges.size());
        for (CellColorRange range : ranges) {
            Map<String, Object> map = new LinkedHashMap<>(4);
            map.put("r", range.row);
            map.put("c", range.col);
            map.put("rc", range.rowCount);
            map.put("cc", range.colCount);
            maps.add(map);
        }
        return maps;
    }
}
