// Stand-in for the base module's schedule helper (kd.epm.epbs): deletes schedules of the scheduler (rows of
// "sch_schedule").
package kd.epm.epbs.common.util;

import java.util.List;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ScheduleUtil {

    public static void deleteSchedule(List<String> scheduleIds) {
        MemoryStore.delete("sch_schedule", new QFilter("id", "in", scheduleIds).toArray());
    }
}
