/*
 * Pairs a list of orgs, each as id and number, with one check template, also as id and number, as
 * a single unit of task work.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.util.List;

import kd.epm.epbs.common.util.Pair;

/**
 * The balance compute of a group of orgs for one check template.
 */
public class BalanceOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {

    private final List<Pair<Long, String>> orgPairList;

    private final Pair<Long, String> checkTpml;

    public BalanceOrgOrientGraphTaskNode(List<Pair<Long, String>> orgPairList, Pair<Long, String> checkTpml) {
        this.orgPairList = orgPairList;
        this.checkTpml = checkTpml;
    }

    public List<Pair<Long, String>> getOrgPairList() {
        return orgPairList;
    }

    public Pair<Long, String> getCheckTpml() {
        return checkTpml;
    }

    @Override
    public int getProcess() {
        // One unit of progress whatever the size of the org list.
        return 1;
    }
}
