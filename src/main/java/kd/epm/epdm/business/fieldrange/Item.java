package kd.epm.epdm.business.fieldrange;

import java.util.List;

/**
 * A dimension of a range, by number and name, and the values it is limited to (none: not limited).
 */
public class Item {

    private String number;

    private String name;

    private List<Range> valList;

    public Item() {
    }

    public Item(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Range> getValList() {
        return valList;
    }

    public void setValList(List<Range> valList) {
        this.valList = valList;
    }
}
