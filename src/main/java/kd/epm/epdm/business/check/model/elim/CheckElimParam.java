package kd.epm.epdm.business.check.model.elim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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

    private String orgScope;

    private List<String> mergeOrgs = new ArrayList<>();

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

    public String getOrgScope() {
        return orgScope;
    }

    public List<String> getMergeOrgs() {
        return mergeOrgs;
    }

    public String getTip() {
        return tip;
    }
}
