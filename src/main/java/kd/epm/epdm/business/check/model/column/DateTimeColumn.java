/*
 * A date and time column of the check record itself, never of a detail row, carrying the pattern
 * given when it is made.
 */
package kd.epm.epdm.business.check.model.column;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A date and time column, shown in its pattern.
 */
public class DateTimeColumn extends Column {

    private static final long serialVersionUID = 1L;

    private final String dateRegix;

    /**
     * Package-private, so it is made through Column.newDateTimeColumn.
     */
    DateTimeColumn(String fieldKey, LocaleString caption, String dateRegix) {
        super(fieldKey, caption, false, false);
        this.dateRegix = dateRegix;
    }

    public String getDateRegix() {
        return dateRegix;
    }
}
