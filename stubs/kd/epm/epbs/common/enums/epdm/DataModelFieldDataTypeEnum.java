// Stand-in for the base module's data types of data model fields (kd.epm.epbs): the integration platform's
// types (upper case, as its fields hold them) and the product's own (lower case).
package kd.epm.epbs.common.enums.epdm;

import java.util.Locale;

public enum DataModelFieldDataTypeEnum {
    STRING("varchar", false),
    VARCHAR("varchar", false),
    TEXT("text", false),
    INTEGER("int", true),
    INT("int", true),
    LONG("long", true),
    BIGINT("bigint", true),
    BIGDECIMAL("decimal", true),
    DECIMAL("decimal", true),
    FLOAT("float", true),
    DOUBLE("double", true),
    DATE("date", false),
    DATETIME("datetime", false),
    TIMESTAMP("timestamp", false),
    BOOLEAN("boolean", false);

    private final String epdmType;

    private final boolean number;

    DataModelFieldDataTypeEnum(String epdmType, boolean number) {
        this.epdmType = epdmType;
        this.number = number;
    }

    /** The type a list filters values of the type (either naming) as: number, date or text. */
    public static String getFilterDataType(String type) {
        if (type == null) {
            return "text";
        }
        if (isNumberType(type)) {
            return "number";
        }
        return type.toLowerCase(Locale.ROOT).startsWith("date") || "timestamp".equalsIgnoreCase(type) ? "date" : "text";
    }

    /** Whether a field of the type (either naming) holds numbers. */
    public static boolean isNumberType(String type) {
        for (DataModelFieldDataTypeEnum value : values()) {
            if (value.number && (value.name().equalsIgnoreCase(type) || value.epdmType.equalsIgnoreCase(type))) {
                return true;
            }
        }
        return false;
    }

    /** The type of the name (either naming, the integration platform's first), or null. */
    public static DataModelFieldDataTypeEnum iscxToEpdmTypeEnum(String type) {
        for (DataModelFieldDataTypeEnum value : values()) {
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        for (DataModelFieldDataTypeEnum value : values()) {
            if (value.epdmType.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }

    /** The product's type of an integration platform type; another type as it is. */
    public static String iscxToEpdmType(String type) {
        for (DataModelFieldDataTypeEnum value : values()) {
            if (value.name().equals(type == null ? null : type.toUpperCase(Locale.ROOT))) {
                return value.epdmType;
            }
        }
        return type;
    }
}
