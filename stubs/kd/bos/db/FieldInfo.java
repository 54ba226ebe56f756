// Stand-in for the host platform's column of a database table (kd.bos): its length (of text).
package kd.bos.db;

public class FieldInfo {

    private final int dataLength;

    public FieldInfo(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getDataLength() {
        return dataLength;
    }
}
