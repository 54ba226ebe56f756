/*
 * A serializable holder of the inputs for withdrawing pushed elimination entries. It starts with
 * an empty id list and no period or tip, so callers set the scenario, plan, period and entries
 * before passing it on.
 */
package kd.epm.epdm.business.check.model.elim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.util.Pair;

/**
 * What a task withdrawing pushed elimination entries works on: the scenario, org structure plan,
 * period and entries, and a tip for the result.
 */
public class CheckElimEntryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private long sceneId;

    private long orgStructPlanId;

    /**
     * A pair of a Long and a String; null until set.
     */
    private Pair<Long, String> period;

    /**
     * Starts empty; the setter keeps the caller's list, so later changes to that list show through
     * the getter.
     */
    private List<Long> needPushElimEntryIds = new ArrayList<>();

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

    public List<Long> getNeedPushElimEntryIds() {
        return needPushElimEntryIds;
    }

    public String getTip() {
        return tip;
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

    public void setNeedPushElimEntryIds(List<Long> needPushElimEntryIds) {
        this.needPushElimEntryIds = needPushElimEntryIds;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
