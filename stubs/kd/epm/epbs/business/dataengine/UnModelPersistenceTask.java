// Stand-in for the base module's data engine task that stores an integrated model's data into its table
// (kd.epm.epbs): the data engine is not part of this stand-in (see StartHelper), so the task reports the
// model it was given and stores nothing.
package kd.epm.epbs.business.dataengine;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.runner.HostLog;
import kd.bos.schedule.executor.AbstractTask;

public class UnModelPersistenceTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        HostLog.add("data engine: store integrated model " + params.get("dataModelId") + " (no data engine here, nothing stored)");
    }
}
