package kd.epm.epdm.business.period;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.common.enums.PeriodGenTypeEnum;

/**
 * Periods (epml_period {number, name, periodoutline, periodtype, periodyear, periodnumber}) and their
 * types (epml_periodtype {generatetype, adjusttype, times}); the open or closed state of a period for each account
 * org (epml_periodsettingrec).
 */
public class PeriodHelper {

    private static final PeriodHelper INSTANCE = new PeriodHelper();

    public static PeriodHelper get() {
        return INSTANCE;
    }

    /** In each row, the period type's number ("periodtype") becomes its name. */
    public void convertPeriodTypeShow(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            String number = row.getString("periodtype");
            if (number == null || number.isEmpty()) {
                continue;
            }
            DynamicObject type = QueryServiceHelper.queryOne("epml_periodtype", "name", new QFilter("number", "=", number).toArray());
            if (type != null) {
                row.set("periodtype", type.getString("name"));
            }
        }
    }

    /** Whether the generation type (its code, or a period type row) makes periods by week. */
    public static boolean isWeekType(Object type) {
        return PeriodGenTypeEnum.Week.getCode().equals(generateType(type));
    }

    /** Whether the generation type (its code, or a period type row) makes periods of a length the user sets. */
    public static boolean isCustomType(Object type) {
        return PeriodGenTypeEnum.Custom.getCode().equals(generateType(type));
    }

    private static String generateType(Object type) {
        return type instanceof DynamicObject ? ((DynamicObject) type).getString("generatetype") : (String) type;
    }

    /** The settings of the period of the orgs {id, accountorg, datastatus, modifier.name, modifytime}, by org. */
    public Map<Long, DynamicObject> querySettingMap(Long periodId, List<Long> orgIds) {
        Map<Long, DynamicObject> settings = new LinkedHashMap<>();
        QFilter filter = new QFilter("period", "=", periodId).and(new QFilter("accountorg", "in", orgIds));
        for (DynamicObject row : QueryServiceHelper.query("epml_periodsettingrec", "id,accountorg,datastatus,modifier.name,modifytime", filter.toArray())) {
            settings.put(row.getLong("accountorg"), row);
        }
        return settings;
    }

    /** Whether the period is open for the account org (its setting open; never opened or closed is not). */
    public boolean isPeriodOn(long periodId, long orgId) {
        DynamicObject setting = querySettingMap(periodId, java.util.Collections.singletonList(orgId)).get(orgId);
        return setting != null && kd.epm.epdm.common.enums.PeriodDatastatusEnum.OPEN.getCode().equals(setting.getString("datastatus"));
    }
}
