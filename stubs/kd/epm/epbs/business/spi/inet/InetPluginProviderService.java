// Stand-in for the base module's contract of a page that sends messages to the pages it shows inside and
// answers none itself (kd.epm.epbs); each message it sends prints a line.
package kd.epm.epbs.business.spi.inet;

import kd.bos.runner.HostLog;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface InetPluginProviderService extends IPluginProviderService {

    @Override
    default EpbsOperationResult receiveMessage(IContext context) {
        return new EpbsOperationResult();
    }

    @Override
    default EpbsOperationResult sendMessage(String formId, IContext context) {
        HostLog.add("message " + context.getOpKey() + " to " + formId + ": " + context.getData());
        return IPluginProviderService.super.sendMessage(formId, context);
    }
}
