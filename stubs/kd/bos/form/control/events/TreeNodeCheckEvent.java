// Stand-in for the host platform's tree node check event (kd.bos).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {

    private final Object nodeId;

    public TreeNodeCheckEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
