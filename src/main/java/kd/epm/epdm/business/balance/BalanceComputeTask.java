package kd.epm.epdm.business.balance;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

/**
 * The schedule task of a balance compute: params {plans: [{planId, periodstart, periodend, orgs: [org
 * id]}]}; it reports {results: [{planId, number, success, message}]}, one per plan.
 */
public class BalanceComputeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        JSONArray plans = (JSONArray) params.get("plans");
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = 0; i < plans.size(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            List<Long> orgIds = plan.getJSONArray("orgs").toJavaList(Long.class);
            results.add(BalanceComputeServiceFactory.get(null).compute(plan.getLong("planId"), plan.getLong("periodstart"),
                    plan.getLong("periodend"), orgIds, getTaskId()));
        }
        feedbackCustomdata(Collections.singletonMap("results", results));
    }
}
