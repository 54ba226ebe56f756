package kd.epm.epdm.business.check.model.orgstruct;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of orgs (their numbers) whose vouchers one collection run gathers.
 */
public class VoucherCollectOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {

    private final List<String> orgPairList;

    public VoucherCollectOrgOrientGraphTaskNode(List<String> orgNumbers) {
        this.orgPairList = new ArrayList<>(orgNumbers);
    }

    public List<String> getOrgPairList() {
        return orgPairList;
    }

    /** The orgs it holds. */
    @Override
    public int getProcess() {
        return orgPairList.size();
    }
}
