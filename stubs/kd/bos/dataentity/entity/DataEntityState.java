// Stand-in for the host platform's change state of a data object (kd.bos): which properties the user
// changed, by their position, and whether the data changed since it was loaded or last saved.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {

    private final Set<Integer> bizChanged = new HashSet<>();

    private boolean changed;

    public boolean isBizChanged() {
        return changed;
    }

    public void setBizChanged(boolean changed) {
        this.changed = changed;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }
}
