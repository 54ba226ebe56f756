/*
 * Drives the list of organization-structure check schemes stored in epml_effarc_plan. The add
 * button opens the edit form in add-new mode, and clicking a row's number opens that record in
 * edit mode. Both paths register the "refreshBill" close callback, which clears cached entries
 * whose keys start with "getOrgStruct." and then reloads the list. Deletion takes two calls:
 * doDeleteDiffType validates the selection and shows a confirm tagged "DELETE_DIFFTYPE_BACK", and
 * confirmCallBack performs the delete only when the user answers Yes.
 */
package kd.epm.epdm.formplugin.check.scheme;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 组织架构对账方案
 */
public class OrgStructListPlugin extends AbstractBaseListPlugin {

	@Override
	public void registerListener(EventObject events) {
		super.registerListener(events);
	}

	@Override
	public void itemClick(ItemClickEvent args) {
		super.itemClick(args);
		String key = args.getItemKey();
		// Any key other than the two handled here falls to default, so only the superclass
		// handling applies to it.
		switch (key) {
		// A null id makes openOrgStructEditForm choose ADDNEW status and skip the existence check.
		case "btn_add":
			// 新建
			openOrgStructEditForm(null);
			break;
		case "btn_delete":
			doDeleteDiffType();
			break;

		default:
			break;
		}
	}

	/**
	 * 删除选中的架构方案
	 */
	private void doDeleteDiffType() {
		// With nothing selected, a tip is shown and no query or confirm runs.
		if (getSelectedIds().isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请先选择要操作的数据。", "OrgStructListPlugin_1",
					"epm-epml-formplugin", new Object[0]));
			return;
		}

		// If even one selected scheme is referenced by any check scenario through tarmodelplan,
		// the exception aborts the whole batch and nothing is deleted.
		if (QueryServiceHelper.exists("epml_checkscenario",
				new QFilter("tarmodelplan", "in", getSelectedIds()).toArray())) {
			throw new KDBizException(ResManager.loadKDString("所选架构方案已被情景使用，不能删除。", "OrgStructListPlugin_2",
					"epm-epml-formplugin", new Object[0]));
		}

		// The %s receives the selection size, so three selected rows read "3". The callback id is
		// what confirmCallBack matches on.
		getView().showConfirm(String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？",
				"OrgStructListPlugin_3", "epm-epml-formplugin", new Object[0]), getSelectedIds().size()),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DELETE_DIFFTYPE_BACK", this));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent args) {
		super.confirmCallBack(args);
		// Both the callback id and a Yes result must match; Cancel or a confirm from elsewhere
		// leaves the data untouched.
		if ("DELETE_DIFFTYPE_BACK".equals(args.getCallBackId()) && MessageBoxResult.Yes == args.getResult()) {
			// Numbers are read before the delete because the rows no longer exist afterwards. The
			// Set drops duplicates, and the numbers are used only for the log text, joined with
			// commas.
			Set<String> numbers = QueryServiceHelper
					.query("epml_effarc_plan", "number", new QFilter("id", "in", getSelectedIds()).toArray())
					.stream().map(row -> row.getString("number")).collect(Collectors.toSet());
			// The selection is read again here at confirm time, not captured when the confirm was
			// shown.
			DeleteServiceHelper.delete("epml_effarc_plan", new QFilter("id", "in", getSelectedIds()).toArray());
			OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), "epml_effarc_plan", OperationTypeEnum.DELETE,
					OperationMsgUtil.getDeleteSucWithNumber(String.join(",", numbers)), "");
			getView().showSuccessNotification(
					ResManager.loadKDString("删除成功。", "OrgStructListPlugin_4", "epm-epml-formplugin", new Object[0]));
			refreshBill();
		}
	}

	/**
	 * 打开组织架构方案
	 *
	 * @param pkId
	 */
	private void openOrgStructEditForm(Long pkId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("epml_effarc_plan");
		// A null pkId gives ADDNEW; any id gives EDIT.
		showParameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		
		// The action id "refreshBill" is the one closedCallBack checks, and it fires when the
		// modal closes.
		CloseCallBack callBack = new CloseCallBack(this, "refreshBill");
		showParameter.setCloseCallBack(callBack);

		// A row deleted elsewhere can still be listed; the exception stops the form from opening
		// on a missing record.
		if (pkId != null) {
			// 检查pkid是否存在
			if (!QueryServiceHelper.exists("epml_effarc_plan", pkId)) {
				throw new KDBizException(
						ResManager.loadKDString("所选方案已被删除，请先刷新数据后再操作。", "OrgStructListPlugin_5", "epm-epml-formplugin", new Object[0]));
			}

			showParameter.setPkId(pkId);
		}
		getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent args) {
		super.closedCallBack(args);
		String actionId = args.getActionId();
		// The cache is cleared before the refresh, so the reloaded list and later lookups don't
		// read structure data cached before the edit.
		if ("refreshBill".equals(actionId)) {
			// 页面关闭后，清除组织架构缓存
			GlobalCacheServiceHelper.getTemporaryCache().invalidateStartsWithKey("getOrgStruct.");
			refreshBill();
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		if ("number".equals(args.getFieldName())) {
			// Cancelling the default hyperlink action lets the custom modal open in its place.
			args.setCancel(true);
			openOrgStructEditForm(IDUtils.toLong2(
					((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue()));
		}
	}

	/**
	 * Used after a confirmed delete and after the edit form closes; clearing the selection keeps
	 * deleted or stale ids from staying selected.
	 */
	public void refreshBill() {
		BillList billList = getBillList();
		billList.refresh();
		billList.clearSelection();
	}

	/**
	 * The empty body adds no filter and does not call the superclass version.
	 */
	@Override
	public void setFilter(SetFilterEvent args) {
	}

	
}
