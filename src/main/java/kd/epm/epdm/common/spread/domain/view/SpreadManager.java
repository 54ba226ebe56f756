package kd.epm.epdm.common.spread.domain.view;

import java.io.Serializable;

/**
 * The server's copy of a page's spreadsheet: a book of one sheet, kept in the page cache between
 * requests.
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Book book;

    public SpreadManager(String sheetName) {
        this.book = new Book(sheetName);
    }

    public Book getBook() {
        return book;
    }
}
