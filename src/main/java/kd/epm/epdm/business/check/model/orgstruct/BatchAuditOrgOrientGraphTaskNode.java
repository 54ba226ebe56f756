package kd.epm.epdm.business.check.model.orgstruct;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A batch of check detail rows to confirm, with the check records (heads) they belong to.
 */
public class BatchAuditOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {

    private final Set<Long> headIdSet = new LinkedHashSet<>();

    private final Set<Long> rowIdSet = new LinkedHashSet<>();

    public void addRecordId(long headId, long rowId) {
        headIdSet.add(headId);
        rowIdSet.add(rowId);
    }

    public Set<Long> getHeadIdSet() {
        return headIdSet;
    }

    public Set<Long> getRowIdSet() {
        return rowIdSet;
    }

    /** The rows it holds. */
    @Override
    public int getProcess() {
        return rowIdSet.size();
    }
}
