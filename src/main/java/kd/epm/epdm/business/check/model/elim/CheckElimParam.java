package kd.epm.epdm.business.check.model.elim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

/**
 * What an elimination task works on: the scenario, org structure plan, period, check and elimination
 * templates, the orgs, and a tip for the result.
 */
public class CheckElimParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private long sceneId;

    private long orgStructPlanId;

    private Pair<Long, String> period;

    private List<Long> checkTmplIds = new ArrayList<>();

    private List<Long> elimIds = new ArrayList<>();

    private Map<Object, Object> orgScope = new LinkedHashMap<>();

    private Map<Object, Object> mergeOrgs = new LinkedHashMap<>();

    private String tip;

    public long getSceneId() {
        return sceneId;
    }

    public long getOrgStructPlanId() {
        return orgStructPlanId;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public List<Long> getCheckTmplIds() {
        return checkTmplIds;
    }

    public List<Long> getElimIds() {
        return elimIds;
    }

    /** The detail orgs of the elimination: id to number. */
    public Map<Object, Object> getOrgScope() {
        return orgScope;
    }

    public void setOrgSimple(Map<Object, Object> orgScope) {
        this.orgScope = orgScope;
    }

    /** The orgs the eliminations belong to: id to number. */
    public Map<Object, Object> getMergeOrgs() {
        return mergeOrgs;
    }

    public void setMergeOrgs(Map<Object, Object> mergeOrgs) {
        this.mergeOrgs = mergeOrgs;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public void setOrgStructPlanId(long orgStructPlanId) {
        this.orgStructPlanId = orgStructPlanId;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public void setCheckTmplIds(List<Long> checkTmplIds) {
        this.checkTmplIds = checkTmplIds;
    }

    public void setElimIds(List<Long> elimIds) {
        this.elimIds = elimIds;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getTip() {
        return tip;
    }
}
