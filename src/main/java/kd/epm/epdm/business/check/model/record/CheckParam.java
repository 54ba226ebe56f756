/*
 * Carries a task's input as Serializable state; CheckMsService.check and balance receive it as
 * serialized bytes and deserialize it. Each scenario, period, template and org is a Pair of id
 * (p1) and number (p2). The three lists start empty rather than null, and getCopyParam lets a
 * caller split one parameter into several that do not share lists.
 */
package kd.epm.epdm.business.check.model.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.util.Pair;

/**
 * What a check or balance task works on: the scenario, period, check templates, own orgs and
 * counterparties (each as id and number), and a tip for the result.
 */
public class CheckParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * CheckMsService reads p1 of the scenario as its id and p2 of the period as the period number
     * that rows are matched on.
     */
    private Pair<Long, String> checkScenario;

    private Pair<Long, String> period;

    private List<Pair<Long, String>> checkTmplList = new ArrayList<>();

    /**
     * Check pairs an own org with a counterparty; the same org may sit in both lists, and check
     * then counts a pair once.
     */
    private List<Pair<Long, String>> myOrgList = new ArrayList<>();

    private List<Pair<Long, String>> opOrgList = new ArrayList<>();

    private String tip;

    public Pair<Long, String> getCheckScenario() {
        return checkScenario;
    }

    public void setCheckScenario(Pair<Long, String> checkScenario) {
        this.checkScenario = checkScenario;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public List<Pair<Long, String>> getOpOrgList() {
        return opOrgList;
    }

    public void setOpOrgList(List<Pair<Long, String>> opOrgList) {
        this.opOrgList = opOrgList;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public List<Pair<Long, String>> getCheckTmplList() {
        return checkTmplList;
    }

    public void setCheckTmplList(List<Pair<Long, String>> checkTmplList) {
        this.checkTmplList = checkTmplList;
    }

    public List<Pair<Long, String>> getMyOrgList() {
        return myOrgList;
    }

    public void setMyOrgList(List<Pair<Long, String>> myOrgList) {
        this.myOrgList = myOrgList;
    }

    public String getTip() {
        return tip;
    }

    /** A copy whose lists can be changed without changing this one's. */
    public CheckParam getCopyParam() {
        CheckParam copy = new CheckParam();
        copy.checkScenario = checkScenario;
        copy.period = period;
        // New lists, so adding or removing templates or orgs on the copy leaves this instance
        // alone; the Pair elements themselves are shared by reference.
        copy.checkTmplList = new ArrayList<>(checkTmplList);
        copy.myOrgList = new ArrayList<>(myOrgList);
        copy.opOrgList = new ArrayList<>(opOrgList);
        copy.tip = tip;
        return copy;
    }
}
