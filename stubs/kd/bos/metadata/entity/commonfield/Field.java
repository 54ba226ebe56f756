// Stand-in for the host platform's field metadata (kd.bos): a field's key, the entity it belongs to,
// whether it must be filled.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityMetadata;

public class Field<T> {

    private String key;

    private boolean mustInput;

    private EntityMetadata entityMetadata;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
