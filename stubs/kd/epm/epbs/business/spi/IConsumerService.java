// Stand-in for the base module's contract of a page that answers the messages of the page it is shown in
// (kd.epm.epbs).
package kd.epm.epbs.business.spi;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IConsumerService {

    EpbsOperationResult receiveMessage(IContext context);
}
