package kd.epm.epdm.common.spread.util;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Merges single cells into as few rectangles as runs of them allow.
 */
public class CellColorRangeUtils {

    /**
     * The cells ("row,col" each) as rectangles: the cells of a row next to each other make a run, and
     * runs of the same columns in rows next to each other make one rectangle.
     */
    public static List<CellColorRange> mergeCell(List<String> cells) {
        TreeMap<Integer, TreeSet<Integer>> rows = new TreeMap<>();
        for (String cell : cells) {
            String[] rc = cell.split(",");
            rows.computeIfAbsent(Integer.parseInt(rc[0].trim()), r -> new TreeSet<>()).add(Integer.parseInt(rc[1].trim()));
        }
        List<int[]> runs = new ArrayList<>();
        rows.forEach((row, cols) -> {
            int start = -1;
            int last = -1;
            for (int col : cols) {
                if (start >= 0 && col == last + 1) {
                    last = col;
                    continue;
                }
                if (start >= 0) {
                    runs.add(new int[]{row, start, last - start + 1});
                }
                start = col;
                last = col;
            }
            if (start >= 0) {
                runs.add(new int[]{row, start, last - start + 1});
            }
        });
        List<CellColorRange> ranges = new ArrayList<>();
        List<int[]> open = new ArrayList<>();
        for (int[] run : runs) {
            int[] grown = open.stream().filter(o -> o[0] + o[3] == run[0] && o[1] == run[1] && o[2] == run[2]).findFirst().orElse(null);
            if (grown != null) {
                grown[3]++;
            } else {
                open.add(new int[]{run[0], run[1], run[2], 1});
            }
        }
        for (int[] o : open) {
            ranges.add(new CellColorRange(o[0], o[1], o[3], o[2]));
        }
        return ranges;
    }
}
