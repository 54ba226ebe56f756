package kd.epm.epdm.business.check.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;

/**
 * Org structure plans (rows of epml_effarc_plan {number, name, app, model, orgdim, membermap,
 * tarmodel}): the period mapping of a plan's member map (rows of epdm_dimembermapping {membermap,
 * srcmodel, srcmember, taryear, tarperiod} whose source is the period model), and the members of the
 * org dimension of its model (rows of epbs_member {model, dimension, number, name, parent}). Plans
 * are cached until their cache ("getOrgStruct.") is cleared.
 */
public class OrgStructPlanHelper {

    private static final String CACHE = "getOrgStruct.";

    /** The plan of the id, or EMPTY_DATA. */
    public static OrgStructPlan getOrgStruct(long planId) {
        OrgStructPlan cached = GlobalCacheServiceHelper.getTemporaryCache().get(CACHE + planId + ".");
        if (cached != null) {
            return cached;
        }
        DynamicObject row = QueryServiceHelper.queryOne("epml_effarc_plan", "id,app,model,orgdim,orgscheme,membermap,tarmodel",
                new QFilter("id", "=", planId).toArray());
        if (row == null) {
            return OrgStructPlan.EMPTY_DATA;
        }
        OrgStructPlan plan = new OrgStructPlan();
        plan.setId(planId);
        plan.setApp(row.getString("app"));
        plan.setModel(row.getLong("model"));
        plan.setOrgDim(row.getString("orgdim"));
        plan.setOrgScheme(row.getString("orgscheme"));
        plan.setMemberMap(row.getLong("membermap"));
        plan.setTarModel(row.getLong("tarmodel") == 0L ? null : new ModelInfo(row.getLong("tarmodel"), null));
        GlobalCacheServiceHelper.getTemporaryCache().put(CACHE + planId + ".", plan);
        return plan;
    }

    /** The year and period of the plan's system for each period number the plan's member map maps. */
    public static Map<String, Pair<String, String>> getPeriodMapping(OrgStructPlan plan) {
        Map<String, Pair<String, String>> mapping = new LinkedHashMap<>();
        QFilter periods = new QFilter("membermap", "=", plan.getMemberMap()).and("srcmodel", "=", DataModelPresetEnum.T_EPML_PERIOD.getId());
        for (DynamicObject row : QueryServiceHelper.query("epdm_dimembermapping", "srcmember,taryear,tarperiod", periods.toArray())) {
            mapping.put(row.getString("srcmember"), Pair.onePair(row.getString("taryear"), row.getString("tarperiod")));
        }
        return mapping;
    }

    /** The query of the plan's org members at the year and period, with the permission. */
    public static QueryMemberDTO buildQueryMemberDTO(OrgStructPlan plan, String year, String period, String permission) {
        return new QueryMemberDTO(plan.getModel(), plan.getOrgDim(), year, period, permission);
    }

    /** The members of the plan's org dimension, by id. */
    public static Map<Long, MemberTreeNode> queryEffectiveMembers(OrgStructPlan plan, String year, String period, String permission) {
        QueryMemberDTO query = buildQueryMemberDTO(plan, year, period, permission);
        Map<Long, MemberTreeNode> members = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_member", "id,number,name,parent",
                new QFilter("model", "=", query.getModel()).and("dimension", "=", query.getDimension()).toArray(), "number")) {
            members.put(row.getLong("id"), new MemberTreeNode(row.getLong("id"), row.getString("number"), row.getString("name"), row.getLong("parent")));
        }
        return members;
    }
}
