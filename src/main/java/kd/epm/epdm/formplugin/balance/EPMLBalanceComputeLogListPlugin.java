/*
 * Backs the list of standard balance-computation logs. setFilter limits rows to the COMMON
 * business type, and afterDoOperation dispatches on the operation key after an operation runs. The
 * submitinfo operation opens the first successful record in the detail form. The delretry
 * operation re-runs the deletion for the first successful record after checking log recency,
 * deletion status and whether the org is still being computed, then refreshes the list. Only the
 * first primary key of each operation result is used.
 */
package kd.epm.epdm.formplugin.balance;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.BalanceComputeLogHelper;
import kd.epm.epdm.business.balance.BalanceComputeServiceFactory;

/**
 * 余额计算日志列表
 */
public class EPMLBalanceComputeLogListPlugin extends AbstractBaseListPlugin{

	/**
	 * Operation keys matched in afterDoOperation; the key is also passed on as the close-callback
	 * action ID.
	 */
	private static final String submitinfo = "submitinfo";
	private static final String delretry = "delretry";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	/**
	 * Adds to the existing filter list rather than replacing it, so other list filters still
	 * apply.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// 标准余额
		e.getQFilters().add(new QFilter("biztype", "=", EPMDBalanceConstant.ComputeBizType.COMMON.getCode()));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
			case delretry:
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String operateKey = eventArgs.getOperateKey();
		switch (operateKey) {
			case submitinfo:
				// Only the first successful key is used, even when several rows were selected.
				List<Object> pkIds = eventArgs.getOperationResult().getSuccessPkIds();
				if(CollectionUtils.isNotEmpty(pkIds)){
					showBaseInfo(pkIds.get(0), operateKey);
				}
				break;
			case delretry:
				pkIds = eventArgs.getOperationResult().getSuccessPkIds();
				if(CollectionUtils.isNotEmpty(pkIds)){
					delretry(eventArgs.getOperationResult().getSuccessPkIds().get(0), operateKey);
				}
				break;
		}
	}

	private void showBaseInfo(Object pkId, String actionId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setPkId(pkId);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Opens the list's own entity, so the detail form is whatever form is bound to that
		// entity.
		showParameter.setFormId(this.getBillList().getEntityId());
		showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		this.getView().showForm(showParameter);
	}
	protected void delretry(Object pkId, String actionId) {
		// The checks below run in order, and each one stops with a tip: the log is not the latest,
		// the delete status is not D (the failed state, per the message), or the accounting org is
		// still being computed.
		DynamicObject log = BusinessDataServiceHelper.loadSingle(pkId, "epml_balance_computelog");
		if (!BalanceComputeLogHelper.isLatestLog(log)) {
			// 只允许操作最近一次执行的日志
			this.getView().showTipNotification(ResManager.loadKDString("只允许操作最近一次执行的日志。", "EPMLBalanceComputeLogListPlugin_3", "epm-epml-formplugin", new Object[0]));
			return;
		}
		EPMDBalanceConstant.ComputeStatus delStatus = EPMDBalanceConstant.ComputeStatus.getByCode(log.getString("delstatus"));
		if (EPMDBalanceConstant.ComputeStatus.D != delStatus) {
			// 删除记录状态不为“失败”，请勿操作。
			this.getView().showTipNotification(ResManager.loadKDString("删除记录状态不为“失败”，请勿操作。", "EPMLBalanceComputeLogListPlugin_2", "epm-epml-formplugin", new Object[0]));
			return;
		}
		Long companyId = log.getLong("accountorg");
		// existComputingOrg returns a message when the org is busy, and that message is shown as
		// is.
		Optional<String> computingResult = BalanceComputeLogHelper.existComputingOrg(Lists.newArrayList(companyId));
		if (computingResult.isPresent()) {
			this.getView().showTipNotification(computingResult.get());
			return;
		}
		// Reached only when all three checks pass; the list is then refreshed to reload its rows.
		BalanceComputeServiceFactory.get(null).deleteDataRetry(IDUtils.toLong(pkId));
		((ListView) getView()).refresh();
	}
}
