package kd.epm.epdm.business.period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks before an operation on fiscal year outlines (epml_periodoutline): an outline whose periods are in
 * use may not be deleted.
 */
public class PeriodOpValidateHelper {

    private static final PeriodOpValidateHelper INSTANCE = new PeriodOpValidateHelper();

    public static PeriodOpValidateHelper get() {
        return INSTANCE;
    }

    /** Why the outlines may not be deleted, or nothing when they may. */
    public Optional<String> beforeDeleteOpValidate(Object[] outlineIds) {
        List<Object> ids = Arrays.asList(outlineIds);
        for (DynamicObject outline : QueryServiceHelper.query("epml_periodoutline", "id,number", new QFilter("id", "in", ids).toArray(), "number")) {
            List<Object> periodIds = new ArrayList<>();
            QueryServiceHelper.query("epml_period", "id", new QFilter("periodoutline", "=", outline.get("id")).toArray())
                    .forEach(period -> periodIds.add(period.get("id")));
            String refName = periodIds.isEmpty() ? null : PeriodUtilNew.isReferenced(periodIds, "epml_period");
            if (refName != null) {
                return Optional.of(String.format(ResManager.loadKDString("会计年度%1$s的期间已被%2$s引用，不能删除。",
                        "PeriodOpValidateHelper_1", "epm-epdm-business"), outline.getString("number"), refName));
            }
        }
        return Optional.empty();
    }
}
