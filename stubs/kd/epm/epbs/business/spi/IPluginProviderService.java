// Stand-in for the base module's contract of a page that shows other pages inside itself (kd.epm.epbs): it
// sends a message to the pages of a form it shows (their plug-ins that answer messages, the first answer
// kept), and answers the messages its pickers send back (the callback ids kept under MESSAGE_CALLBACKS).
package kd.epm.epbs.business.spi;

import java.util.ArrayList;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IPluginProviderService {

    String MESSAGE_CALLBACKS = "epbs_message_callbacks";

    IFormView getView();

    EpbsOperationResult receiveMessage(IContext context);

    default EpbsOperationResult sendMessage(String formId, IContext context) {
        for (String pageId : InteractivePageUtil.getPageId(getView().getPageCache(), formId)) {
            IFormView page = getView().getView(pageId);
            for (IFormPlugin plugin : page instanceof FormView ? ((FormView) page).getPlugins() : new ArrayList<IFormPlugin>()) {
                if (plugin instanceof IConsumerService) {
                    return ((IConsumerService) plugin).receiveMessage(context);
                }
            }
        }
        return new EpbsOperationResult();
    }
}
