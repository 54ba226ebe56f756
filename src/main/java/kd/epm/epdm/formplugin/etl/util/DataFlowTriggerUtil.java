/*
 * Rebuilds the parameter rows of an ETL data-flow form and describes upcoming cron fire times.
 * resetParams snapshots the current rows by number and clears them. It then regenerates preset
 * rows from the data filters, or else from the script parameters, reusing snapshot values with the
 * same number, and re-appends the leftover user rows. getRecentTopPlansDesc lists the next N fire
 * times of a Quartz cron expression as localized text, ending early with a message once a time
 * passes the end time.
 */
package kd.epm.epdm.formplugin.etl.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.formplugin.etl.bo.EtlParamBO;

import org.quartz.CronExpression;

public class DataFlowTriggerUtil {

	/**
	 * 重置参数
	 */
	public static void resetParams(AbstractFormPlugin form, IDataModel model) {
		DynamicObjectCollection filterEntries = model.getEntryEntity("filters");
		DynamicObjectCollection apiParamEntries = model.getEntryEntity("api_param");
		DynamicObjectCollection paramEntries = model.getEntryEntity("params");

		// The snapshot has to be taken before clear, because the regenerated rows look up their
		// previous values by param number.
		Map<String, EtlParamBO> paramMap = getParamBOMap(paramEntries);
		paramEntries.clear();
		//优先按过滤条件生成参数
		if (!filterEntries.isEmpty()) {
			showDataFilterParams(filterEntries, paramEntries, paramMap);
		} else if(!apiParamEntries.isEmpty()){
			//无过滤条件时按脚本参数生成
			showScriptFilterParams(apiParamEntries, paramEntries, paramMap);
		}
		// Runs after the preset rows are built, since it drops every number they already use, so a
		// user row never duplicates a preset one.
		addUserParam(paramEntries, paramMap);
		// Works by row index, so it must see the final row set.
		setColumnEnable(paramEntries, form);
		form.getView().setVisible(true, "advconap311111");

		//更新读写数据
		model.getDataEntity(true).set("params", paramEntries);
		form.getView().updateView("params");
	}

	/**
	 * 根据脚本参数生成预置参数行
	 */
	public static void showScriptFilterParams(DynamicObjectCollection apiParamEntries, DynamicObjectCollection paramEntries, Map<String, EtlParamBO> paramMap) {
		// One query covers all script parameter names and is keyed by the unsuffixed name.
		Set<String> varParamNumbers = apiParamEntries.stream().map(entry -> entry.getString("param_field_name")).collect(Collectors.toSet());
		Map<String, Long> varIdMap = EPDMETLTaskHelper.queryTaskVarIdByNumber(varParamNumbers);
		for (DynamicObject row : apiParamEntries) {
			DynamicObject paramsEntry = paramEntries.addNew();

			String paramNumber = row.getString("param_field_name");
			String paramName = row.getString("param_field_label");
			// Keeps the unsuffixed name for the variable lookup, because multi-valued rows get an
			// _in suffix, e.g. region becomes region_in while varIdMap is still read with region.
			String varParamNumber = paramNumber;

			if(row.getBoolean("param_is_multiple")){
				paramNumber = paramNumber + "_in";
			}

			paramsEntry.set("param_number", paramNumber);
			paramsEntry.set("param_name", paramName);
			paramsEntry.set("param_type", row.getString("param_data_type"));
			// Only the value is carried over from the snapshot; name and type always come from the
			// script parameter.
			EtlParamBO paramBO = paramMap.get(paramNumber);

			paramsEntry.set("param_value", paramBO != null ? paramBO.getValue() : "");
			paramsEntry.set("ismultiple", row.get("param_is_multiple"));
			// This is null when the map holds no entry for the name.
			paramsEntry.set("param_var_basedata", varIdMap.get(varParamNumber));
			paramsEntry.set("ispresetparam", "1");
		}
	}

	/**
	 * 根据数据过滤条件生成预置参数行
	 */
	public static void showDataFilterParams(DynamicObjectCollection filterEntries, DynamicObjectCollection paramEntries, Map<String, EtlParamBO> paramMap) {
		for (DynamicObject row : filterEntries) {
			if (!D.x(row.get("isvar"))) {
				continue;
			}

			// 列名称
			String filterColumn = row.getString("filter_column");
			String filterCompare = row.getString("filter_compare");
			String filterLabel = row.getString("filter_label");
			String filterType = row.getString("filter_type");
			String filterValueFixed = row.getString("filter_value_fixed");
			CompareTypeEnum compareType = CompareTypeEnum.get(filterCompare);

			// An empty column is skipped, so no parameter number is ever built from it.
			if (StringUtils.isEmpty(filterColumn)) {
				continue;
			}
			//未关联变量时直接设为映射参数
			DynamicObjectCollection vars = row.getDynamicObjectCollection("vars_basedata");
			if (vars.isEmpty()) {
				DynamicObject paramsEntry = paramEntries.addNew();
				String paramNumber = getParamNumber(filterColumn, compareType);
				EtlParamBO paramBO = paramMap.get(paramNumber);
				paramsEntry.set("param_number", paramNumber);
				// Snapshot data wins over the filter defaults, so edits to a mapped parameter
				// survive a reset; otherwise the fixed filter value becomes the initial value.
				paramsEntry.set("param_name", paramBO != null ? paramBO.getName() : filterLabel);
				paramsEntry.set("param_type", paramBO != null ? paramBO.getType() : filterType);
				paramsEntry.set("param_desc", paramBO != null ? paramBO.getDesc() : "");
				paramsEntry.set("param_value", paramBO != null ? paramBO.getValue() : filterValueFixed);
				paramsEntry.set("ismultiple", getIsMultiple(filterCompare));
				paramsEntry.set("param_var_basedata", 0L);
				paramsEntry.set("ispresetparam", "1");
			} else {
				//多变量设为系统参数
				List<Long> idList = vars.stream().map(varRow -> varRow.getLong("fbasedataid_id")).collect(Collectors.toList());
				QFilter filter = new QFilter("id", "in", idList);
				DynamicObjectCollection varColl = QueryServiceHelper.query("epdm_etl_task_var",
						"id,number,name,value_fixed",
						new QFilter[]{filter});
				for (DynamicObject taskVar : varColl) {
					DynamicObject paramsEntry = paramEntries.addNew();
					String paramNumber = taskVar.getString("number");
					EtlParamBO paramBO = paramMap.get(paramNumber);
					paramsEntry.set("param_number", paramNumber);
					// The name always comes from the variable, while type, description and value
					// still prefer the snapshot.
					paramsEntry.set("param_name", taskVar.getString("name"));
					paramsEntry.set("param_type", paramBO != null ? paramBO.getType() : filterType);
					paramsEntry.set("param_desc", paramBO != null ? paramBO.getDesc() : "");
					paramsEntry.set("param_value", paramBO != null ? paramBO.getValue() : taskVar.getString("value_fixed"));
					paramsEntry.set("ismultiple", getIsMultiple(filterCompare));
					paramsEntry.set("param_var_basedata", taskVar.getLong("id"));
					paramsEntry.set("ispresetparam", "1");
				}
			}
		}
	}

	/**
	 * 追加未被预置参数覆盖的用户参数
	 */
	public static void addUserParam(DynamicObjectCollection paramEntries, Map<String, EtlParamBO> paramMap) {
		// Mutates the caller's map, leaving only the numbers that no regenerated row used.
		paramEntries.forEach(entry -> paramMap.remove(entry.getString("param_number")));
		for (EtlParamBO paramBO : paramMap.values()) {
			// Skips leftover entries whose ispresetparam flag passes D.x (the rows built above
			// store "1"); the rest are re-added as user rows.
			if (D.x(paramBO.getIsPreset())) {
				continue;
			}
			DynamicObject paramsEntry = paramEntries.addNew();
			paramsEntry.set("param_number", paramBO.getNumber());
			paramsEntry.set("param_name", paramBO.getName());
			paramsEntry.set("param_type", paramBO.getType());
			paramsEntry.set("param_desc", paramBO.getDesc());
			paramsEntry.set("param_value", paramBO.getValue());
			paramsEntry.set("ismultiple", "1");
			paramsEntry.set("param_var_basedata", 0L);
			paramsEntry.set("ispresetparam", "0");
		}
	}

	/**
	 * A duplicate number keeps the later row's data at the first row's position, and iteration
	 * follows row order.
	 */
	public static Map<String, EtlParamBO> getParamBOMap(DynamicObjectCollection paramEntries) {
		Map<String, EtlParamBO> paramMap = new LinkedHashMap<>(16);
		for (DynamicObject obj : paramEntries) {
			EtlParamBO paramBO = new EtlParamBO();
			paramBO.setNumber(obj.getString("param_number"));
			paramBO.setName(obj.getString("param_name"));
			paramBO.setValue(obj.getString("param_value"));
			paramBO.setType(obj.getString("param_type"));
			paramBO.setDesc(obj.getString("param_desc"));
			paramBO.setIsPreset(obj.getString("ispresetparam"));
			paramMap.put(paramBO.getNumber(), paramBO);
		}
		return paramMap;
	}

	/**
	 * Only disables editing for preset rows; the other rows are never re-enabled here.
	 */
	public static void setColumnEnable(DynamicObjectCollection paramEntries, AbstractFormPlugin form) {
		for (int i = 0; i < paramEntries.size(); i++) {
			DynamicObject paramEntry = (DynamicObject) paramEntries.get(i);
			if (D.x(paramEntry.getString("ispresetparam"))) {
				form.getView().setEnable(false, i, "param_number");
			}
		}
	}

	/**
	 * Dots become underscores, then the compare type's constant name is appended and everything is
	 * lower-cased, e.g. t.amount with a constant GT gives t_amount_gt.
	 */
	private static String getParamNumber(String filterColumn, CompareTypeEnum compareType) {
		return (filterColumn.replace(".", "_") + "_" + compareType.name()).toLowerCase(Locale.ROOT);
	}

	/**
	 * Matching is exact and case-sensitive, so any other value, including null, gives 0.
	 */
	private static int getIsMultiple(String filterCompare) {
		return "in".equals(filterCompare) || "not in".equals(filterCompare) ? 1 : 0;
	}

	public static String getRecentTopPlansDesc(String cron, int size) {
		return getRecentTopPlansDesc(null, null, cron, size);
	}

	/**
	 * 获取N次调度计划
	 *
	 * @param startTime 开始时间，允许为null，可以为历史时间
	 * @param endTime 结束时间，允许为null
	 * @param cron cron表达式
	 * @param size 次数
	 * @return ret
	 */
	public static String getRecentTopPlansDesc(java.sql.Timestamp startTime, java.sql.Timestamp endTime, String cron,
			int size) {
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Validates first, so a bad expression yields the localized message rather than
			// exception text.
			boolean isValidExpression = CronExpression.isValidExpression(cron);
			if (isValidExpression) {

				Date date = getStartDate(startTime);
				// Each step takes the first fire time strictly after the previous one; e.g. cron 0
				// 0 2 * * ? with size 3 lists the next three 02:00 times.
				for (int i = 1; i <= size; i++) {
					CronExpression cronExe = new CronExpression(cron);
					date = cronExe.getNextValidTimeAfter(date);
					// Throws once a time passes the end; the catch appends that message after the
					// lines already built.
					checkDateIsExpired(date, i, format, endTime);
					sb.append(ResManager.loadKDString("第", "DataFlowTriggerUtil_1", "epm-epml-formplugin")).append(i)
							.append(ResManager.loadKDString("次：", "DataFlowTriggerUtil_2", "epm-epml-formplugin"))
							.append(format.format(date)).append('\n');
				}
			} else {
				sb.append(String.format(ResManager.loadKDString(
						"表格内填写内容解析的Cron表达式:%s非法，无法计算，请参考上方tips规则更改。",
						"DataFlowTriggerUtil_3", "epm-epml-formplugin"), cron));
			}
		} catch (Exception e) {
			sb.append(e.getMessage());
		}
		return sb.toString();
	}

	private static Date getStartDate(java.sql.Timestamp startTime) {
		// 开始时间早于当前时间时从当前时间开始计算
		if (startTime != null && startTime.getTime() >= System.currentTimeMillis()) {
			return startTime;
		} else {
			return new Date();
		}
	}

	private static void checkDateIsExpired(Date date, int i, SimpleDateFormat format, java.sql.Timestamp endTime) {
		// A null or non-positive end time means no limit. The message reports i - 1 runs, e.g. if
		// the 4th time is past the end, the task stops after 3.
		if (endTime != null && endTime.getTime() > 0 && date.getTime() > endTime.getTime()) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("根据调度计划计算，第%1$s次执行时间是%2$s，大于结束时间%3$s，当前任务将在执行%4$s次后停止。",
							"DataFlowTriggerUtil_4", "epm-epml-formplugin"),
					i, format.format(date), D.t(endTime), i - 1));
		}
	}
}
