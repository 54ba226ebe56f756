package kd.epm.epdm.common.spread.util;

/**
 * How a mapped member adds into its target: its index (as stored), number and symbol (as shown).
 */
public enum ComputeOprtEnum {

    PLUS("1", "plus", "+"),
    MINUS("2", "minus", "-");

    private final String index;

    private final String number;

    private final String symbol;

    ComputeOprtEnum(String index, String number, String symbol) {
        this.index = index;
        this.number = number;
        this.symbol = symbol;
    }

    public String getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public String getSymbol() {
        return symbol;
    }

    /** The operator of the index, or null. */
    public static ComputeOprtEnum getEnumByid(String index) {
        for (ComputeOprtEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The operator of the symbol, or null. */
    public static ComputeOprtEnum getEnumBySymbol(String symbol) {
        for (ComputeOprtEnum e : values()) {
            if (e.symbol.equals(symbol)) {
                return e;
            }
        }
        return null;
    }
}
