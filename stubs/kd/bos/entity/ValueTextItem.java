// Stand-in for the host platform's value and text item (kd.bos): an item of a selected list.
package kd.bos.entity;

public class ValueTextItem {

    private final String value;

    private final String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    @Override
    public String toString() {
        return value + "=" + text;
    }
}
