// Stand-in for the base module's page interaction of a page (kd.epm.epbs): a page and the pages it shows
// inside talk by commands. The page id of a page shown inside is kept in the page cache under its form
// (getPageIdAndCache). sendMsg hands a command to disPatchMsg, which delivers it to the receiver's page:
// the page given when it is of the receiver's form (or none is named), else the page of that form it shows
// inside (a command to a page it does not show is dropped). A reflected command calls its method on the
// plug-ins of that page that have it; each command delivered prints a line.
package kd.epm.epbs.formplugin.pageinteraction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.runner.HostLog;

public interface MainPage {

    /** The page id of the form's page shown inside this one: the one kept, else a new one, kept. */
    default String getPageIdAndCache(IPageCache pageCache, String formId) {
        String pageId = pageCache.get(formId);
        if (pageId == null) {
            pageId = formId + UUID.randomUUID().toString().replace("-", "");
            pageCache.put(formId, pageId);
        }
        return pageId;
    }

    default void sendMsg(IFormView view, CommandParam com) {
        disPatchMsg(view, com);
    }

    default void disPatchMsg(IFormView view, CommandParam com) {
        String receiver = com.getReceiver();
        IFormView target = view;
        if (receiver != null && !receiver.isEmpty() && !receiver.equals(view.getFormShowParameter().getFormId())) {
            String pageId = view.getPageCache().get(receiver);
            target = pageId == null ? null : view.getView(pageId);
        }
        if (target == null) {
            return;
        }
        HostLog.add("command " + com);
        if (com.isReFlect()) {
            FormViewPluginProxy proxy = target.getService(FormViewPluginProxy.class);
            for (IFormPlugin plugin : proxy == null ? new java.util.ArrayList<IFormPlugin>() : proxy.getPlugIns()) {
                invoke(plugin, com);
            }
        }
        if (target != view) {
            view.sendFormAction(target);
        }
    }

    /** Calls the command's method on the plug-in, when it has a public one taking the arguments. */
    static void invoke(Object plugin, CommandParam com) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(com.getMethodName()) && accepts(method.getParameterTypes(), com.getArgs())) {
                try {
                    method.invoke(plugin, com.getArgs());
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }

    static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i]) && !(types[i].isPrimitive() && args[i] instanceof Number)) {
                return false;
            }
        }
        return true;
    }
}
