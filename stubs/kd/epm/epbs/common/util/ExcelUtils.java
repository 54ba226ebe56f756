// Stand-in for the base module's spreadsheet helper (kd.epm.epbs): a cell's position by its column and
// row (from 0) as Excel names it, e.g. 0, 0 is "A1" and 27, 4 is "AB5".
package kd.epm.epbs.common.util;

public class ExcelUtils {

    public static String xy2Pos(int x, int y) {
        StringBuilder col = new StringBuilder();
        for (int n = x + 1; n > 0; n = (n - 1) / 26) {
            col.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return col.toString() + (y + 1);
    }
}
