/*
 * Backs a filter-setting dialog where a user picks a dimension and the members to include, then
 * hands the result back to the calling form. On creation it embeds the member picker and fills the
 * dimension combo from the app and model parameters. It then restores earlier settings from the
 * "filtersetting" JSON. Clicking "include" opens the picker for the current dimension, and the
 * picker's close callback caches the selection under the "include" item key and shows it in that
 * field. A successful "btnok" builds OlapDetailDim objects from that cache, checks them and
 * returns them to the parent.
 */
package kd.epm.epdm.formplugin.quota;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.business.quota.model.OlapDetailDim;
import kd.epm.epdm.formplugin.quota.handler.OlapQuotaServiceHandler;

/**
 * 指标管理 - 过滤设置
 */
public class OlapQuotaEditFilterPlugin extends AbstractBaseFormPlugin implements IDimMemberF7Handler{
	public static final String KEY_INCLUDE = "include";
	public static final String KEY_APP = "app";
	public static final String KEY_MODELNUMBER = "modelNumber";
	public static final String KEY_BIZMODELNUMBER = "bizModelNumber";
	public static final String KEY_INCLUDE_DATA = "includeData";

	/**
	 * The handler is created on first use by getHandler over this form's model, so code should
	 * call getHandler rather than read the field, which may still be null.
	 */
	protected OlapQuotaServiceHandler handler;
	public OlapQuotaServiceHandler getHandler() {
		if (null==handler){
			handler = new OlapQuotaServiceHandler(this.getModel());
		}
		return handler;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(KEY_INCLUDE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The picker is embedded in its panel first; the combo then lists the dimensions of the
		// app, model and business model passed in as custom parameters.
		initMemberF7AdaptPage((String) this.getFormCustomParam(KEY_APP));
		getHandler().buildOlapDimCombo((ComboEdit) ((Object) this.getControl("dimnumber")),
				(String) this.getFormCustomParam(KEY_APP),
				(String) this.getFormCustomParam(KEY_MODELNUMBER),
				(String) this.getFormCustomParam(KEY_BIZMODELNUMBER));

		init();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();


		switch (name) {
			case "dimnumber":
				// Changing the dimension sets the dimension's name and then drops the members
				// chosen under "include", since those members belonged to the previous dimension.
				getHandler().setDimNameByNumber((String) newValue,
						(String) this.getFormCustomParam(KEY_APP),
						(String) this.getFormCustomParam(KEY_MODELNUMBER),
						(String) this.getFormCustomParam(KEY_BIZMODELNUMBER));
				//清空已选择的成员
				getHandler().cleanOlapDetailDimsByNumber(this, KEY_INCLUDE);
				break;
		}
	}



	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String item =  control.getKey();
		switch (item) {
			case KEY_INCLUDE:
				// The clicked control's key also serves as the item key, so the selection is later
				// cached under "include"; the dimension is whichever one the handler reports as
				// current.
				openMemberF7(item,
						(String)this.getFormCustomParam(KEY_APP),
						IDUtils.toLong(this.getFormCustomParam("modelId")),
						IDUtils.toLong(this.getFormCustomParam("bizModelId")),
						getHandler().getOlapCurrentDimNumber());
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String ckey = args.getOperateKey();
		switch (ckey) {
			case "btnok":
				// A failed operation leaves the dialog open and returns nothing.
				if(args.getOperationResult().isSuccess()){
					this.getView().returnDataToParent(getOlapDetailDims());
					this.getView().close();
				}
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object data = evt.getReturnData();
		switch (actionId) {
			case key_memberf7_callback:
				// The embedded picker has closed by the time this callback runs, so it is shown
				// again in its panel before the result is processed, ready for the next pick.
				initMemberF7AdaptPage((String) this.getFormCustomParam(KEY_APP));
				openMemberF7CallBack((MultiF7Result) data);
				break;
		}
	}

	/**
	 * 缓存已选择的 member
	 */
	private void openMemberF7CallBack(MultiF7Result result) {
		// This is the same guard as in cacheMembers: an empty pick keeps the previous selection
		// and leaves the field unchanged.
		if(null==result || CollectionUtils.isEmpty(result.getSelectedMemberList())){
			return;
		}
		cacheMembers(result, getHandler().getOlapCurrentDimNumber());

		// The field written is the one whose key matches the recorded item key, at the handler's
		// current row, and it receives the result's text form.
		this.getModel().setValue(getMemberF7Key(), result.toString(), getHandler().getCurrentRowIndex());
	}

	/**
	 * 初始化
	 */
	private void init() {
		String info = (String) this.getFormCustomParam("filtersetting");
		if (StringUtils.isNotEmpty(info)) {
			// Settings arrive as a JSON list of OlapDetailDim and are passed to the handler with
			// the "include" key; a blank value leaves the form as created.
			List<OlapDetailDim> filterDims = JSONUtils.parse(info, new TypeReference<List<OlapDetailDim>>() {});
			getHandler().initOlapDetailDim(this, filterDims, KEY_INCLUDE, null);
		}
	}

	/**
	 * 获取过滤设置
	 */
	private List<OlapDetailDim> getOlapDetailDims() {
		Map<String, Map<String, Object>> dimsMap = QuotaHelper.get().getDimsMap((String) this.getFormCustomParam(KEY_APP),
				(String) this.getFormCustomParam(KEY_MODELNUMBER),
				(String) this.getFormCustomParam(KEY_BIZMODELNUMBER));

		// The members of every dimension come from the single cache entry stored under "include".
		List<OlapDetailDim> detailDims = getHandler().getOlapDetailDims(dimsMap, getMembersCache(KEY_INCLUDE), null);
		getHandler().checkFiltersNull(detailDims);
		// The label passed with the list is the localized "filter setting" text.
		getHandler().checkOlapDetailDim(detailDims, ResManager.loadKDString("过滤设置",
				"DmQuotaEditPlugin_4", "epm-epml-formplugin", new Object[0]));
		return detailDims;
	}
}
