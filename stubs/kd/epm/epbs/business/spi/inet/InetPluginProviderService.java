// Stand-in for the base module's contract of a page that shows the member pickers of other apps inside
// itself (kd.epm.epbs): it sends them messages; it answers none of theirs.
package kd.epm.epbs.business.spi.inet;

import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface InetPluginProviderService extends IPluginProviderService {

    @Override
    default EpbsOperationResult receiveMessage(IContext context) {
        return new EpbsOperationResult();
    }
}
