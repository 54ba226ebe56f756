// Stand-in for the host platform's main (bill or basedata) entity type (kd.bos).
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String displayName) {
        super(name, displayName);
    }
}
