package kd.epm.epdm.business.job;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * Starts a real-time job of a handler class from a config map {background, stop, jobTitle, callBack}:
 * the job is dispatched with the custom parameters, and its progress page calls the plug-in back.
 */
public class RealTimeJobHelper {

    public static void createTask(AbstractFormPlugin plugin, Map<String, Object> config, String taskClassName, Map<String, Object> customParams) {
        RealTimeJobBuilder builder = new RealTimeJobBuilder()
                .setCanStop(Boolean.TRUE.equals(config.get("stop")))
                .setCanBackground(Boolean.TRUE.equals(config.get("background")))
                .setJobTitle((String) config.get("jobTitle"))
                .setTaskClassName(taskClassName);
        customParams.forEach(builder::addCustomParams);
        builder.showForm(plugin, new CloseCallBack(plugin, (String) config.get("callBack")));
    }
}
