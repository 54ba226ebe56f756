// Stand-in for the host platform's entity metadata (kd.bos): an entity's number and its fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {

    private final String number;

    private final List<Field<?>> items = new ArrayList<>();

    public EntityMetadata(String number) {
        this.number = number;
    }

    public String getKey() {
        return number;
    }

    public List<Field<?>> getItems() {
        return items;
    }
}
