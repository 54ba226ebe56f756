package kd.epm.epdm.common.spread.domain.view;

import java.io.Serializable;

/**
 * The cells selected in the sheet: the first row and column, and how many rows and columns.
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;

    private final int startCol;

    private final int rowCount;

    private final int colCount;

    public SpreadSelector(int startRow, int startCol, int rowCount, int colCount) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    /** The selection as "row,col,rows,cols". */
    public String getRect() {
        return startRow + "," + startCol + "," + rowCount + "," + colCount;
    }
}
