// Stand-in for the host platform's cell style (kd.bos): the colour of one cell of a list.
package kd.bos.entity.report;

public class CellStyle {

    private String fieldKey;

    private int row;

    private String foreColor;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public String toString() {
        return fieldKey + "[" + row + "] " + foreColor;
    }
}
