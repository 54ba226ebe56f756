// Stand-in for the host platform's basedata entity type (kd.bos).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String displayName) {
        super(name, displayName);
    }

    /** The property that holds a row's number. */
    public String getNumberProperty() {
        return "number";
    }

    /** The property that holds a row's name. */
    public String getNameProperty() {
        return "name";
    }

    /** The property that holds a row's number. */
    public String getBillNo() {
        return getNumberProperty();
    }
}
