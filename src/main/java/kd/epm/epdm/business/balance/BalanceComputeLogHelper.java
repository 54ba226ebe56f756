package kd.epm.epdm.business.balance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;

/**
 * The logs of balance computes (epml_balance_computelog {plan, accountorg, period, batchno, biztype,
 * status, delstatus, createtime, modifytime, submitinfo}): one per org, period and batch.
 */
public class BalanceComputeLogHelper {

    public static final String ENTITY = "epml_balance_computelog";

    private static final String FIELDS = "id,plan,accountorg,period,batchno,biztype,status,delstatus,createtime,modifytime,submitinfo";

    /** The logs of the batch that computed the org's balances of the period, latest first. */
    public static DynamicObjectCollection queryLogs(String period, String entity, String batchno) {
        QFilter filter = new QFilter("period.number", "=", period).and("accountorg.number", "=", entity).and("batchno", "=", batchno);
        DynamicObjectCollection logs = QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray());
        logs.sort((a, b) -> time(b.get("createtime")).compareTo(time(a.get("createtime"))));
        return logs;
    }

    /** Whether no log of the same org, period and business type was written after this one. */
    public static boolean isLatestLog(DynamicObject log) {
        QFilter sameOrgPeriod = new QFilter("accountorg", "=", log.getLong("accountorg")).and("period", "=", log.getLong("period"))
                .and("biztype", "=", log.getString("biztype"));
        String created = time(log.get("createtime"));
        for (DynamicObject other : QueryServiceHelper.query(ENTITY, "id,createtime", sameOrgPeriod.toArray())) {
            if (time(other.get("createtime")).compareTo(created) > 0) {
                return false;
            }
        }
        return true;
    }

    /** A message naming the orgs that are computing now, if any of the given ones is. */
    public static Optional<String> existComputingOrg(List<Long> orgIds) {
        QFilter computing = new QFilter("accountorg", "in", orgIds).and("status", "=", EPMDBalanceConstant.ComputeStatus.B.getCode());
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject log : QueryServiceHelper.query(ENTITY, "accountorg.number", computing.toArray())) {
            numbers.add(log.getString("accountorg.number"));
        }
        if (numbers.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(String.format(ResManager.loadKDString("组织%s正在计算余额，请稍后再试。", "BalanceComputeLogHelper_1", "epm-epdm-business"),
                String.join(",", new ArrayList<>(numbers))));
    }

    /** A time as stored (a date, or its text) as text that sorts in time order. */
    static String time(Object value) {
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : String.valueOf(value);
    }
}
