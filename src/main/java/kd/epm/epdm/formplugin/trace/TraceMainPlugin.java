/*
 * Works as a launcher form. When created, it reads the trace parameters (ETL task id and number,
 * target model number and target field map), lets TraceDataHelper add a period when needed, and
 * opens the trace page. It closes itself when a form it opened closes and calls back.
 */
package kd.epm.epdm.formplugin.trace;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.trace.TraceDataHelper;

public class TraceMainPlugin extends AbstractBaseFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		//以下为追踪参数
		Long etlTaskId = IDUtils.toLong(getFormCustomParam("etlTaskId"));
		String etlTaskNumber = (String) getFormCustomParam("etlTaskNumber");

		String tarDatamodelNumber = (String) getFormCustomParam("tarDatamodelNumber");
		Map<String, Object> tarFields = (Map<String, Object>) getFormCustomParam("tarFields");
		// A missing field map becomes an empty map so the lookups below cannot fail.
		tarFields = (null != tarFields) ? tarFields : new HashMap<String, Object>(16);
		// The dataField entry is removed from tarFields and parsed from JSON into a set, so the
		// field map passed on no longer holds it. When the entry is absent, an empty set is used.
		Set<String> dataField = (tarFields.get("dataField") == null) ? new HashSet<String>(16) : JSONObject.parseObject(tarFields.remove("dataField").toString(), Set.class);

        TraceDataHelper.addPeriodWhenTd(dataField, etlTaskId, etlTaskNumber, tarDatamodelNumber, tarFields);
		
		TraceDataHelper.openTracePage(this, etlTaskId, etlTaskNumber, tarDatamodelNumber, tarFields);
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Closes this host form once the child form it opened has closed.
		getView().close();
	}


}
