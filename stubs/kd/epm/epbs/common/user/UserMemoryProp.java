// Stand-in for the base module's user memory settings (kd.epm.epbs): the fields remembered along with
// the key field, and the control whose value the memory follows.
package kd.epm.epbs.common.user;

import java.util.ArrayList;
import java.util.List;

public class UserMemoryProp {

    private List<String> f7Fields = new ArrayList<>();

    public List<String> getF7Fields() {
        return f7Fields;
    }

    public void setF7Fields(List<String> f7Fields) {
        this.f7Fields = f7Fields;
    }

    /** The control a memory follows. */
    public static class Tree {

        private final String controlKey;

        public Tree(String controlKey) {
            this.controlKey = controlKey;
        }

        public String getControlKey() {
            return controlKey;
        }
    }
}
