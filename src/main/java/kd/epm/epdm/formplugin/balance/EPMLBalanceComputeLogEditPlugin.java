/*
 * Shows one balance-computation log record as a read-only two-column table. After data binding,
 * the JSON in the log's submitinfo field is parsed into a BalanceComputeOrgBean, and its settings,
 * a few log fields and scheduler lookups are written into 23 fixed rows of the
 * entryentity_submitinfo grid. The grid's row click listener relies on that fixed row order:
 * clicking the row holding the scheduler task ID opens that task in a modal view form.
 */
package kd.epm.epdm.formplugin.balance;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.schedule.executor.JobClient;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.balance.BalanceComputeOrgBean;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * 余额计算日志详情
 */
public class EPMLBalanceComputeLogEditPlugin extends AbstractBaseFormPlugin implements RowClickEventListener {

	@Override
	public void registerListener(EventObject e) {
		EntryGrid entryGrid = this.getControl("entryentity_submitinfo");
		// Registering here is what makes entryRowClick fire for clicks in this grid.
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The fs_baseinfo panel is hidden in every status, including new records, because this
		// runs before the ADDNEW return.
		this.getView().setVisible(false, "fs_baseinfo");
		// A new record has no stored submitinfo to parse, so the table stays empty.
		if(OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()){
			return;
		}
		DynamicObject log = this.getModel().getDataEntity();
		String submitinfo = log.getString("submitinfo");
		BalanceComputeOrgBean orgBean = JSONUtils.parse(submitinfo, BalanceComputeOrgBean.class);
		// 取值方法中使用
		String yes = ResManager.loadKDString("是", "EPMLBalanceComputeLogEditPlugin_1", "epm-epml-formplugin", new Object[0]);
		String no = ResManager.loadKDString("否", "EPMLBalanceComputeLogEditPlugin_2", "epm-epml-formplugin", new Object[0]);
		// 批量添加行
		this.getModel().batchCreateNewEntryRow("entryentity_submitinfo", 23);
		int i = 0;
		setContentValue(orgBean.getOrgNumber(), i++);
		setContentValue(log.getDynamicObject("period").getString("number"), i++);
		setContentValue(log.getString("batchno"), i++);
		setContentValue(log.getString("createtime"), i++);
		setContentValue(log.getString("modifytime"), i++);
		setContentValue(orgBean.isInitPeriod() ? yes : no, i++);
		setContentValue(StringUtils.trim(orgBean.getPeriodSrc()), i++);
		setContentValue(StringUtils.trim(orgBean.getLastYearLastClosed()), i++);
		setContentValue(StringUtils.trim(orgBean.getPreClosed()), i++);
		setContentValue(orgBean.getBasecurrency(), i++);
		setContentValue(orgBean.getVoucherWhere(), i++);
		setContentValue(orgBean.getBalanceWhere(), i++);
		setContentValue(orgBean.getDelBalanceWhere(), i++);
		setContentValue(orgBean.getDelBalanceTime(), i++);
		setContentValue( null!=orgBean.getBalanceDims() ? orgBean.getBalanceDims().toString() : "", i++);
		setContentValue( orgBean.getBalanceTableName(), i++);
		setContentValue( orgBean.getSumBalanceTimeByAccount(), i++);
		setContentValue( orgBean.getAccountTableId(), i++);
		setContentValue( orgBean.getSaveAsTime(), i++);
		setContentValue( orgBean.getTaskId(), i++);
		// The scheduler is queried only when a task ID is present; otherwise row 20 gets null.
		String taskData = StringUtils.isNotEmpty(orgBean.getTaskId()) ? JobClient.queryTask(orgBean.getTaskId()).getData() : null;
		setContentValue( taskData, i++);
		// Job numbers for the data-engine task ID are comma-joined into one cell.
		setContentValue( String.join(",", JobServiceHelper.get().getJobNumbers(orgBean.getDbeTaskId())), i++);
		setContentValue( orgBean.getBalanceWhereCurPeriod(), i++);
	}

	/**
	 * Writes the row index itself into the type column and the value into content, so each row's
	 * label is keyed by its position.
	 */
	private void setContentValue(Object value, int row) {
		this.getModel().setValue("type", row, row);
		this.getModel().setValue("content", value, row);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// 第 19 行为调度任务 ID
		if (evt.getRow() == 19) {
			String taskId = (String) this.getModel().getValue("content", evt.getRow());
			// The task form opens only for a non-empty ID and only when the sch_task entity
			// exists. It always opens in view status at a fixed 1140 by 650 px size.
			if (StringUtils.isNotEmpty(taskId) && IDataModelUtils.entryExists("sch_task")) {
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setPkId(taskId);
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setFormId("sch_task");
				FormOpener.buildInlineStyleCss(showParameter, "1140px", "650px");
				getView().showForm(showParameter);
			}
		}
	}
}
