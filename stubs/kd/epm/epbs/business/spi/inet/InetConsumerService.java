// Stand-in for the base module's contract of a page asked by another page (kd.epm.epbs): it receives a
// message (an operation key and data of the type P) and answers with data of the type R.
package kd.epm.epbs.business.spi.inet;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface InetConsumerService<P, R> {

    EpbsOperationResult<R> receiveMessage(IContext<P> context);
}
