package kd.epm.epdm.business.check.model.orgstruct;

/**
 * A piece of check work for some orgs, run by CheckCommonServiceHelper.batchRunOrgOrientGraphTaskNode;
 * its process is how many items it holds (the progress it stands for).
 */
public abstract class OrgOrientGraphTaskNode {

    public abstract int getProcess();
}
