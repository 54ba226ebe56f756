package kd.epm.epdm.business.check.model.orgstruct;

import java.io.Serializable;

/**
 * A member of an org dimension: its id, number, name and parent member (0 for a top member).
 */
public class MemberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    private final String number;

    private final String name;

    private final long parentId;

    public MemberTreeNode(long id, String number, String name, long parentId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.parentId = parentId;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public long getParentId() {
        return parentId;
    }
}
