/*
 * Holds the display settings for a quota value as plain serializable state, with no formatting
 * logic of its own. Fields start at usable defaults: a new instance reads as two decimal places, a
 * '.' decimal symbol, a ',' separator symbol and a '-' negative sign, with both separators off and
 * no unit, prefix or suffix.
 */
package kd.epm.epdm.business.quota.model;

import java.io.Serializable;

/**
 * How the value of a quota is shown: decimal places and symbol, thousand or ten-thousand separators, unit,
 * negative sign, prefix and suffix.
 */
public class NumericFormat implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable across compatible field changes; changing
     * it makes earlier serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    private int decimalplaces = 2;

    private String decimalsymbol = ".";

    /**
     * Both grouping flags default to false and are stored independently of each other.
     */
    private boolean separatorThousand;

    private boolean separatorTenthousand;

    private String separatorsymbol = ",";

    /**
     * Unit, prefix and suffix default to null, not to an empty string, so code that reads them
     * must handle null.
     */
    private String unit;

    private String negative = "-";

    private String prefix;

    private String suffix;

    public int getDecimalplaces() {
        return decimalplaces;
    }

    public void setDecimalplaces(int decimalplaces) {
        this.decimalplaces = decimalplaces;
    }

    public String getDecimalsymbol() {
        return decimalsymbol;
    }

    public void setDecimalsymbol(String decimalsymbol) {
        this.decimalsymbol = decimalsymbol;
    }

    public boolean isSeparatorThousand() {
        return separatorThousand;
    }

    public void setSeparatorThousand(boolean separatorThousand) {
        this.separatorThousand = separatorThousand;
    }

    public boolean isSeparatorTenthousand() {
        return separatorTenthousand;
    }

    public void setSeparatorTenthousand(boolean separatorTenthousand) {
        this.separatorTenthousand = separatorTenthousand;
    }

    public String getSeparatorsymbol() {
        return separatorsymbol;
    }

    public void setSeparatorsymbol(String separatorsymbol) {
        this.separatorsymbol = separatorsymbol;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getNegative() {
        return negative;
    }

    public void setNegative(String negative) {
        this.negative = negative;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String toString() {
        // Lists the decimal places, decimal symbol, thousand flag, unit, prefix and suffix; the
        // other settings are not shown.
        return "NumericFormat{decimalplaces=" + decimalplaces + ", decimalsymbol=" + decimalsymbol + ", separatorThousand=" + separatorThousand
                + ", unit=" + unit + ", prefix=" + prefix + ", suffix=" + suffix + "}";
    }
}
