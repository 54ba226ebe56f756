package kd.epm.epdm.business.check.model.orgstruct;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A batch of records (their ids) that one piece of a task works on.
 */
public class UserDefineOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {

    private final Set<Long> headIdSet;

    public UserDefineOrgOrientGraphTaskNode(Collection<Long> headIds) {
        this.headIdSet = new LinkedHashSet<>(headIds);
    }

    public Set<Long> getHeadIdSet() {
        return headIdSet;
    }

    /** The records it holds. */
    @Override
    public int getProcess() {
        return headIdSet.size();
    }
}
