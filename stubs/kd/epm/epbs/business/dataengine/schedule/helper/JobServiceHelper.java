// Stand-in for the base module's data engine job service (kd.epm.epbs): the data engine is not part of
// this stand-in (see StartHelper), so no data engine task has jobs.
package kd.epm.epbs.business.dataengine.schedule.helper;

import java.util.Collections;
import java.util.List;

public class JobServiceHelper {

    private static final JobServiceHelper INSTANCE = new JobServiceHelper();

    public static JobServiceHelper get() {
        return INSTANCE;
    }

    /** The numbers of the jobs of a data engine task. */
    public List<String> getJobNumbers(Object dbeTaskId) {
        return Collections.emptyList();
    }
}
