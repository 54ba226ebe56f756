/*
 * Starts background real-time jobs for reconciliation work and tells the calling form plugin
 * through a close callback when the job form closes. The two detail-audit methods set up
 * RealTimeJobBuilder fluently and call showForm. The remaining methods build a config map
 * (background, stop, jobTitle, callBack) and a customParams map, then pass both with a handler
 * class name to RealTimeJobHelper.createTask. Parameter objects and the current RequestContext are
 * byte-serialized into customParams, and the login client and IP come from the request that
 * creates the task. getTaskInfoData reads the task info JSON back out of a custom-parameter map.
 */
package kd.epm.epdm.formplugin.check.servicehelper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epdm.business.check.model.elim.CheckElimEntryParam;
import kd.epm.epdm.business.check.model.elim.CheckElimParam;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.job.RealTimeJobHelper;
import kd.epm.epdm.formplugin.check.task.RealTimeJobBalanceHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobCheckHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobDetailAuditHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobElimHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobElimPushEntryHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobEnableHandler;

public class CheckRealTimeJobServiceHelper {
	
	/**
	 * Close-callback action ids, one per job kind. The methods below take the callback id as an
	 * argument rather than reading these constants.
	 */
	public static final String CLOSE_CALLBACK_ENABLE = "enable_task_closeback";
	public static final String CLOSE_CALLBACK_CHECK = "check_task_closeback";
	public static final String CLOSE_CALLBACK_BALANCE = "balance_task_closeback";
	public static final String CLOSE_CALLBACK_PUSH = "push_task_closeback";
	public static final String CLOSE_CALLBACK_BACK = "back_task_closeback";
	
	/**
	 * Returns null when the map is null or when "taskinfo" parses to null. Otherwise it returns
	 * the nested "data" object, which is itself null when that key is absent.
	 */
	public static JSONObject getTaskInfoData(Map<String, String> customParams) {
		if(customParams == null) {
			return null;
		}
		
		// OrderedField keeps the JSON fields in their textual order instead of hash order.
		JSONObject taskInfo = JSONObject.parseObject(customParams.get("taskinfo"),  Feature.OrderedField);
		if(taskInfo == null) {
			return null;
		}
		
		return taskInfo.getJSONObject("data");
	}

	/**批量确认差异明细
	 * @param plugin
	 * @param sceneId
	 * @param detailIds
	 * @param callBack
	 */
	public static void createBatchAuditDetailTask(AbstractFormPlugin plugin, long sceneId, long  periodId, long diffId, Collection<Long> detailIds, String callBack) {
		// Shares its handler with the unaudit task; isAudit=true selects confirmation, and diffId
		// is passed only here. The job can be stopped, closed and sent to the background.
		RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
		realTimeJobBuilder
				.setCanStop(true)
				.setJobInfoCanStop(true)
				.setShowClose(true)
				.setCanBackground(true)
				.setJobTitle(
						ResManager.loadKDString("批量差异处理", "CheckRealTimeJobServiceHelper_1", "epm-epml-formplugin",
								new Object[0]))
				.setTaskClassName(RealTimeJobDetailAuditHandler.class.getName())
				.addCustomParams("sceneId", sceneId)
				.addCustomParams("diffId", diffId)
				.addCustomParams("isAudit", true)
				.addCustomParams("periodId", periodId)
				.addCustomParams("detailIds", detailIds).showForm(plugin, new CloseCallBack(plugin, callBack));
	}
	
	/**批量反确认差异明细
	 * @param plugin
	 * @param sceneId
	 * @param detailIds
	 * @param callBack
	 */
	public static void createBatchUnAuditDetailTask(AbstractFormPlugin plugin, long sceneId, long  periodId, Collection<Long> detailIds, String callBack) {
		// Unlike the audit task, no diffId is sent, and isAudit=false switches the shared handler
		// to reversal.
		RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
		realTimeJobBuilder
				.setCanStop(true)
				.setJobInfoCanStop(true)
				.setShowClose(true)
				.setCanBackground(true)
				.setJobTitle(
						ResManager.loadKDString("批量明细反确认", "CheckRealTimeJobServiceHelper_2", "epm-epml-formplugin",
								new Object[0]))
				.setTaskClassName(RealTimeJobDetailAuditHandler.class.getName())
				.addCustomParams("sceneId", sceneId)
				.addCustomParams("isAudit", false)
				.addCustomParams("periodId", periodId)
				.addCustomParams("detailIds", detailIds)
				.showForm(plugin, new CloseCallBack(plugin, callBack));
	}
	
	/**启用停用
	 * @param plugin
	 * @param enableTask
	 * @param pkIds
	 * @param callBack
	 */
	public static void createEnableTask(AbstractFormPlugin plugin, boolean enableTask, Collection<Long> pkIds, String callBack) {
		// stop is false here, while the balance and elimination tasks pass true.
		Map<String, Object> config = new HashMap<>(4);
		config.put("background", true);
		config.put("stop", false);
		// The title follows enableTask: true gives the enable text, false gives the disable text.
		config.put("jobTitle", enableTask ? ResManager.loadKDString("启用", "CheckRealTimeJobServiceHelper_3", "epm-epml-formplugin", new Object[0]) : ResManager.loadKDString("禁用", "CheckRealTimeJobServiceHelper_4", "epm-epml-formplugin", new Object[0]));
		config.put("callBack", callBack);
		
		Map<String, Object> customParams = new HashMap<>(4);
		// The id collection and the enable flag go in unserialized, unlike the parameter objects
		// in the other tasks.
		customParams.put("pkids", pkIds);
		customParams.put("isenable", enableTask);
		// Client and IP are read from the current request when the task is created, not when the
		// handler runs.
		customParams.put("loginClient", RequestContext.get().getClient());
		customParams.put("loginClientIP", RequestContext.get().getLoginIP());
		
		RealTimeJobHelper.createTask(plugin, config, RealTimeJobEnableHandler.class.getName(), customParams);
		
	}
	
	/**对账任务
	 * @param checkParam
	 * @param callBack
	 */
	public static void createCheckTask(AbstractFormPlugin plugin, CheckParam checkParam, String callBack) {
		Map<String, Object> config = new HashMap<>(4);
		config.put("background", true);
		config.put("stop", false);
		config.put("jobTitle", ResManager.loadKDString("对账", "CheckRealTimeJobServiceHelper_5", "epm-epml-formplugin", new Object[0]));
		config.put("callBack", callBack);
		
		Map<String, Object> customParams = new HashMap<>(4);
		// The check parameter and the request context are serialized to bytes here, so the handler
		// gets a copy of their state at creation time rather than the live objects.
		customParams.put("checkparam", ObjectSerialUtil.toByteSerialized(checkParam));
		customParams.put("requestContext", ObjectSerialUtil.toByteSerialized(RequestContext.get()));
		customParams.put("loginClient", RequestContext.get().getClient());
		customParams.put("loginClientIP", RequestContext.get().getLoginIP());
		
		RealTimeJobHelper.createTask(plugin, config, RealTimeJobCheckHandler.class.getName(), customParams);
		
	}
	
	/**生成余额任务
	 * @param checkParam
	 * @param callBack
	 */
	public static void createBalanceTask(AbstractFormPlugin plugin, CheckParam checkParam, String callBack) {
		Map<String, Object> config = new HashMap<>(4);
		config.put("background", true);
		// This task passes stop=true, as the elimination task does; the enable, check and
		// back-entry tasks pass false.
		config.put("stop", true);
		config.put("jobTitle", ResManager.loadKDString("生成余额", "CheckRealTimeJobServiceHelper_6", "epm-epml-formplugin", new Object[0]));
		config.put("callBack", callBack);
		
		Map<String, Object> customParams = new HashMap<>(4);
		customParams.put("checkparam", ObjectSerialUtil.toByteSerialized(checkParam));
		customParams.put("requestContext", ObjectSerialUtil.toByteSerialized(RequestContext.get()));
		customParams.put("loginClient", RequestContext.get().getClient());
		customParams.put("loginClientIP", RequestContext.get().getLoginIP());
		
		RealTimeJobHelper.createTask(plugin, config, RealTimeJobBalanceHandler.class.getName(), customParams);
		
	}
	
	/**抵销计算任务
	 * @param checkParam
	 * @param callBack
	 */
	public static void createElimTask(AbstractFormPlugin plugin, CheckElimParam checkParam, String callBack) {
		Map<String, Object> config = new HashMap<>(4);
		config.put("background", true);
		config.put("stop", true);
		config.put("jobTitle", ResManager.loadKDString("抵销计算", "CheckRealTimeJobServiceHelper_7", "epm-epml-formplugin", new Object[0]));
		config.put("callBack", callBack);
		
		Map<String, Object> customParams = new HashMap<>(4);
		// The key is "elimparam", not "checkparam"; the handler has to read the same key.
		customParams.put("elimparam", ObjectSerialUtil.toByteSerialized(checkParam));
		customParams.put("requestContext", ObjectSerialUtil.toByteSerialized(RequestContext.get()));
		customParams.put("loginClient", RequestContext.get().getClient());
		customParams.put("loginClientIP", RequestContext.get().getLoginIP());
		
		RealTimeJobHelper.createTask(plugin, config, RealTimeJobElimHandler.class.getName(), customParams);
		
	}
	
	
	/**撤回分录任务
	 * @param checkParam
	 * @param callBack
	 */
	public static void createBackEntryTask(AbstractFormPlugin plugin, CheckElimEntryParam checkParam, String callBack) {
		Map<String, Object> config = new HashMap<>(4);
		config.put("background", true);
		config.put("stop", false);
		config.put("jobTitle", ResManager.loadKDString("撤回分录", "CheckRealTimeJobServiceHelper_8", "epm-epml-formplugin", new Object[0]));
		config.put("callBack", callBack);
		
		Map<String, Object> customParams = new HashMap<>(4);
		// This task stores its parameter under "param", so RealTimeJobElimPushEntryHandler must
		// read that key.
		customParams.put("param", ObjectSerialUtil.toByteSerialized(checkParam));
		customParams.put("requestContext", ObjectSerialUtil.toByteSerialized(RequestContext.get()));
		customParams.put("loginClient", RequestContext.get().getClient());
		customParams.put("loginClientIP", RequestContext.get().getLoginIP());
		
		RealTimeJobHelper.createTask(plugin, config, RealTimeJobElimPushEntryHandler.class.getName(), customParams);
		
	}

}
