/*
 * Holds, fixed at construction, the two template ids that one elimination step needs.
 */
package kd.epm.epdm.business.check.model.orgstruct;

/**
 * The elimination of one check template by one elimination template.
 */
public class ElimOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {

    private final long checkTpmlId;

    private final long elimTpmlId;

    public ElimOrgOrientGraphTaskNode(long checkTpmlId, long elimTpmlId) {
        this.checkTpmlId = checkTpmlId;
        this.elimTpmlId = elimTpmlId;
    }

    public long getCheckTpmlId() {
        return checkTpmlId;
    }

    public long getElimTpmlId() {
        return elimTpmlId;
    }

    @Override
    public int getProcess() {
        // One unit of progress per node, since each node holds a single pair of templates.
        return 1;
    }
}
