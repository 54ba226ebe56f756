/*
 * Keeps a spreadsheet's sheets in the order their names were passed, so each sheet is reached by
 * its place in that list.
 */
package kd.epm.epdm.common.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The sheets of a spreadsheet.
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Sheet> sheets = new ArrayList<>();

    public Book(String... sheetNames) {
        for (String name : sheetNames) {
            sheets.add(new Sheet(name));
        }
    }

    /**
     * An index below 0 or past the last name throws.
     */
    public Sheet getSheet(int index) {
        return sheets.get(index);
    }
}
