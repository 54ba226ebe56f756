// Stand-in for the host platform's column of a database table (kd.bos): its name, data type and length
// (of text).
package kd.bos.db;

public class FieldInfo {

    private String fieldName;

    private String dataType;

    private final int dataLength;

    public FieldInfo(int dataLength) {
        this.dataLength = dataLength;
    }

    public FieldInfo(String fieldName, String dataType, int dataLength) {
        this(dataLength);
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public int getDataLength() {
        return dataLength;
    }
}
