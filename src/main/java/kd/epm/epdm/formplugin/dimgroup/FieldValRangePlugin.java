/*
 * Edits the value range of each field passed in through the "fieldList" custom parameter, with one
 * entry row per field. Clicking the value cell opens the F7 dialog that the item builds. When the
 * dialog closes, the returned value is written into the item, and the item is staged in the page
 * cache under "NewFieldVal" as a JSON map from field number to Item. Clearing a value empties the
 * staged item's list. The "bar_sure" button copies the staged lists into the fields, checks the
 * required fields, and sends the list to the parent as JSON before closing.
 */
package kd.epm.epdm.formplugin.dimgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.fieldrange.BcmDimension;
import kd.epm.epdm.business.fieldrange.Item;

public class FieldValRangePlugin extends AbstractBaseFormPlugin {
	private static final Log log = LogFactory.getLog(FieldValRangePlugin.class);
	/**
	 * This suffix is appended to the item number to form the close-callback action id, and
	 * closedCallBack strips it to recover the number.
	 */
	private static final String fieldBackId = "fieldRangeSetting";
	/**
	 * The field list is parsed lazily by getFields from the "fieldList" custom parameter.
	 */
	private List<kd.epm.epdm.business.fieldrange.Item> fields;

	// 表单控件
	private static final String itemEntryKey = "itementry";
	private static final String itemNumber = "number";
	private static final String itemName = "name";
	private static final String itemType = "type";
	private static final String itemVal = "value";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("value");
		addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initItemEntry();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// 弹框返回值
		if (returnData == null || actionId == null) {
			return;
		}
		if (actionId.endsWith(fieldBackId)) {
			// For example, the action id "Currency" plus the suffix gives back the field key
			// "Currency".
			String fieldKey = actionId.replace(fieldBackId, "");
			dealFieldSettingBack(fieldKey, returnData);
		}
	}

	@SuppressWarnings("unchecked")
	public void dealFieldSettingBack(String fieldKey, Object returnData) {
		kd.epm.epdm.business.fieldrange.Item item = getItem(fieldKey);
		if (item != null) {
			item.setValue(returnData);
			String valShowStr = item.getValShowStr(false);
			// The value cell shows the item's display string, not the raw returned value.
			getModel().setValue(itemVal, valShowStr);
			// 暂存
			Map<String, kd.epm.epdm.business.fieldrange.Item> newFieldVal = getOrCacheNewFieldVal(null);
			newFieldVal.put(fieldKey, item);
			getOrCacheNewFieldVal(newFieldVal);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (itemVal.equals(key)) {
			// 值选择
			openF7();
		}
	}

	/**
	 * 值选择
	 */
	private void openF7() {
		String currRowFieldNumber = getCurrRowFieldNumber();
		// 取编辑未提交前的值
		Map<String, kd.epm.epdm.business.fieldrange.Item> newFieldVal = getOrCacheNewFieldVal(null);
		// A staged item takes precedence over the original, so the dialog opens with values that
		// have been edited but not yet confirmed.
		kd.epm.epdm.business.fieldrange.Item item = newFieldVal.getOrDefault(currRowFieldNumber,
				getItem(currRowFieldNumber));
		if (item != null) {
			try {
				FormShowParameter formShowParameter = item.buildF7(getView());
				if (formShowParameter != null) {
					// For the Currency dimension, members numbered EC and DC are excluded through
					// the customFilter parameter.
					if ((Object) item instanceof BcmDimension && "Currency".equals(item.getNumber())) {
						formShowParameter.setCustomParam("customFilter",
								new QFilter("number", "not in", Arrays.asList("EC", "DC")).toSerializedString());
					}
					CloseCallBack closeCallBack = formShowParameter.getCloseCallBack();
					// A callback already set by buildF7 is kept; otherwise the result is routed
					// back with the item number plus the suffix.
					if (closeCallBack == null) {
						closeCallBack = new CloseCallBack(this, item.getNumber() + fieldBackId);
						formShowParameter.setCloseCallBack(closeCallBack);
					}
					getView().showForm(formShowParameter);
				}
			} catch (Exception e) {
				log.error("openF7", e);
				getView().showErrorNotification(ResManager.loadKDString("打开F7失败：%1$s", "FieldValRangePlugin_2", "epm-epml-formplugin", e.getMessage()));
			}
		}
	}

	private String getCurrRowFieldNumber() {
		// A negative index means there is no current row. The null number then matches no item, so
		// the callers do nothing.
		int rowIndex = getModel().getEntryCurrentRowIndex(itemEntryKey);
		if (rowIndex >= 0) {
			return (String) getModel().getValue(itemNumber, rowIndex);
		}
		return null;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("bar_sure".equals(evt.getItemKey())) {
			// 保存
			returnData();
		}
	}

	private void returnData() {
		// 取编辑未提交前的值
		Map<String, kd.epm.epdm.business.fieldrange.Item> newFieldVal = getOrCacheNewFieldVal(null);
		List<kd.epm.epdm.business.fieldrange.Item> itemList = getFields();
		// Only when the check passes is the data returned and the form closed; otherwise the form
		// stays open with a tip.
		if (checkBeforeClose(itemList, newFieldVal)) {
			getView().returnDataToParent(
					ObjectSerialUtil.toJson4Nested(itemList, List.class, new Class[]{kd.epm.epdm.business.fieldrange.Item.class}));
			getView().close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		// Only emptying the value property triggers this, and only the first entry of the change
		// set is read.
		if (name.equals(itemVal) && StringUtils.isEmpty((String) changeData.getNewValue())) {
			dealDelRangeVal();
		}
	}

	/**
	 * 清空选择范围
	 */
	@SuppressWarnings("unchecked")
	private void dealDelRangeVal() {
		String currRowFieldNumber = getCurrRowFieldNumber();
		// 取编辑未提交前的值
		Map<String, kd.epm.epdm.business.fieldrange.Item> newFieldVal = getOrCacheNewFieldVal(null);
		// computeIfAbsent stages the original item when none is staged, so clearing a value is
		// recorded even for a field that was never set through F7.
		kd.epm.epdm.business.fieldrange.Item item = newFieldVal.computeIfAbsent(currRowFieldNumber, this::getItem);
		if (item != null) {
			item.setValList(null);
			getOrCacheNewFieldVal(newFieldVal);
		}
	}

	private boolean checkBeforeClose(List<kd.epm.epdm.business.fieldrange.Item> itemList,
			Map<String, kd.epm.epdm.business.fieldrange.Item> newFieldVal) {
		List<String> emptyField = new ArrayList<>();
		for (kd.epm.epdm.business.fieldrange.Item item : itemList) {
			// A staged item decides the required-field check when present: its list must be
			// non-empty. Otherwise the original item's list is checked.
			Item newVal = newFieldVal.get(item.getNumber());
			if (item.isMustInput() && ((newVal == null && CollectionUtils.isEmpty(item.getValList()))
					|| (newVal != null && CollectionUtils.isEmpty(newVal.getValList())))) {
				emptyField.add(item.getName());
			} else {
				if (newVal != null) {
					// 仅设置值
					item.setValList(newVal.getValList());
				}
			}
		}
		if (!emptyField.isEmpty()) {
			// The names of all missing required fields are reported together in a single message.
			getView().showTipNotification(ResManager.loadKDString("%s为必录行。", "FieldValRangePlugin_1", "epm-epml-formplugin", emptyField.toString()));
		}
		// 没有必录，或者必录数据填写完成
		return emptyField.isEmpty();
	}


	/**
	 * 维度或者基础数据属性
	 */
	@SuppressWarnings("unchecked")
	public List<kd.epm.epdm.business.fieldrange.Item> getFields() {
		if (fields == null) {
			String fieldsStr = (String) getView().getFormShowParameter().getCustomParam("fieldList");
			if (fieldsStr != null) {
				fields = (List<kd.epm.epdm.business.fieldrange.Item>) ObjectSerialUtil.parseObject4Nested(fieldsStr, List.class,
						new Class[]{kd.epm.epdm.business.fieldrange.Item.class});
			} else {
				// Without the parameter the list is empty, so initItemEntry creates no rows.
				fields = new ArrayList<>(1);
			}
		}
		return fields;
	}

	private kd.epm.epdm.business.fieldrange.Item getItem(String fieldKey) {
		for (kd.epm.epdm.business.fieldrange.Item field : getFields()) {
			// Returns the first field whose number matches, or null when none does.
			if (field.getNumber().equals(fieldKey)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * 初始化表体
	 */
	private void initItemEntry() {
		List<kd.epm.epdm.business.fieldrange.Item> itemList = getFields();
		if (!itemList.isEmpty()) {
			// One row is created per field, and the loop below is bounded by both sizes.
			getModel().batchCreateNewEntryRow(itemEntryKey, itemList.size());
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(itemEntryKey);
			for (int i = 0; i < itemList.size() && i < entryEntity.size(); i++) {
				kd.epm.epdm.business.fieldrange.Item item = itemList.get(i);
				DynamicObject entryRow = entryEntity.get(i);
				entryRow.set(itemNumber, item.getNumber());
				entryRow.set(itemName, item.getName());
				entryRow.set(itemType, item.getType());
				entryRow.set(itemVal, item.getValShowStr(false));
			}
			getView().updateView(itemEntryKey);
		}
	}

	/**
	 *  设置或返回暂存的范围设置数据
	 */
	@SuppressWarnings({"all"})
	private Map<String, kd.epm.epdm.business.fieldrange.Item> getOrCacheNewFieldVal(Map<String, kd.epm.epdm.business.fieldrange.Item> valMap) {
	    // A null argument means read: the cached map is deserialized, or a new empty map is
	    // returned when nothing is cached. A non-null argument means write: the map is serialized
	    // into the cache and returned unchanged. Changes made to a map that was read are lost
	    // unless it is written back.
	    if (valMap == null) {
			String cacheStr = getPageCache().get("NewFieldVal");
			if (cacheStr != null) {
				valMap = (Map<String, kd.epm.epdm.business.fieldrange.Item>) ObjectSerialUtil.parseObject4Nested(cacheStr, HashMap.class, new Class[]{String.class, kd.epm.epdm.business.fieldrange.Item.class});
			} else {
				valMap = new HashMap<>(1);
			}
		} else {
			String cacheVal = ObjectSerialUtil.toJson4Nested(valMap, HashMap.class,
					new Class[]{String.class, kd.epm.epdm.business.fieldrange.Item.class});
			getPageCache().put("NewFieldVal", cacheVal);
		}
		return valMap;
	}

}
