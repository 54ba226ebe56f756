// Stand-in for the host platform's tree node event (kd.bos).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

    private final Object parentNodeId;

    private final Object nodeId;

    private final int rowKey;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        this(source, parentNodeId, nodeId, -1);
    }

    /** A node of a tree entry grid: its row (from 0). */
    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId, int rowKey) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
        this.rowKey = rowKey;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
