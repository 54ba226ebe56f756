package kd.epm.epdm.business.period;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Periods (epml_period {number, name, periodoutline, periodtype, periodyear, periodnumber}) and their
 * types (epml_periodtype).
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
}
