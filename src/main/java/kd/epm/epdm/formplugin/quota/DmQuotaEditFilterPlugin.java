/*
 * Modal dialog plugin for editing the filter conditions of a data-model quota in the "filters"
 * entry. On creation it fills one row per map in the "filterList" custom parameter. Clicking
 * "field" opens a field selector for the model given by "modelId", and the selection comes back
 * under action id "filters" to fill field, label and datatype from the current row on. On a
 * successful "btnok" operation the rows are turned back into maps with the same six keys, returned
 * to the parent, and the dialog closes. Because getFilterValues writes the keys that
 * afterCreateNewData reads, a list handed back by the parent reopens as the same rows.
 */
package kd.epm.epdm.formplugin.quota;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.common.util.IDataModelUtils;

public class DmQuotaEditFilterPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 加载自定义参数filterList中数据
        List<Map<String, Object>> filterList = (List<Map<String, Object>>) this.getView()
                .getFormShowParameter()
                .getCustomParam("filterList");
        // A null or empty list leaves the entry with its default rows.
        if (CollectionUtils.isEmpty(filterList)) {
            return;
        }
        // 过滤条件分录
        DynamicObjectCollection filters = this.getModel().getEntryEntity("filters");
        // 遍历filterList
        for (Map<String, Object> map : filterList) {
            // 添加一条空记录
            DynamicObject filter = filters.addNew();
            // 给分录行赋值
            filter.set("field", map.get("field"));
            filter.set("label", map.get("label"));
            filter.set("datatype", map.get("datatype"));
            filter.set("compare", map.get("compare"));
            filter.set("value", map.get("value"));
            filter.set("union", map.get("union"));
        }
        // 刷新视图
        this.getView().updateView("filters");
    }

    // 注册监听事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击事件
        addClickListeners("field");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "field":
                // The current row index tells the selector which row the chosen field belongs to.
                int row = IDataModelUtils.getEntryRowIndex(this, "filters");
                EtlFieldSelectFormPluginHelper.showFieldSelectorForm(this, this.getModel(),
                        getDataModelId(), "field", "filters", null, null, row, null);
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
                if (args.getOperationResult().isSuccess()) {
                    // The returned list is null when there are no rows; the parent's
                    // cacheFilterSetting then removes its stored filters.
                    this.getView().returnDataToParent(getFilterValues());
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        switch (event.getActionId()) {
            case "filters":
                // The field selector result is handled here and written into the entry rows.
                setFilterValues(event.getReturnData());
                break;
            default:
                break;
        }
    }

    /**
     * 获取modelId
     *
     * @return modelId
     */
    private Long getDataModelId() {
        // Reads the model id the parent passed when opening this dialog; it limits the fields the
        // selector offers.
        return D.l(this.getView()
                .getFormShowParameter()
                .getCustomParam("modelId"));
    }


    /**
     * 设置过滤条件
     *
     * @param returnData 字段数据列表
     */
    @SuppressWarnings("unchecked")
    public void setFilterValues(Object returnData) {
        // Anything other than a list is ignored.
        if (returnData instanceof List) {
            // 设置模型字段数据列表
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            if (dataList.isEmpty()) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel()
                    .getEntryEntity("filters");
            // 获取当前行号
            int row = this.getModel()
                    .getEntryCurrentRowIndex("filters");
            // 循环依次赋值
            for (Map<String, Object> data : dataList) {
                // Selected fields are written one per row from the current row on; rows past the
                // end are skipped, not added. Example: 3 rows, current row 1, 4 fields chosen, so
                // rows 1 and 2 are filled and the other two fields are dropped.
                if (row < entryEntity.size()) {
                    DynamicObject entryRow = entryEntity.get(row);
                    // The selector's fullnumber, label and type map to the row's field, label and
                    // datatype; compare, value and union are left untouched.
                    entryRow.set("field", data.get("fullnumber"));
                    entryRow.set("label", data.get("label"));
                    entryRow.set("datatype", data.get("type"));
                }
                row++;
            }
            this.getView()
                    .updateView("filters");
        }
    }

    public List<Map<String, Object>> getFilterValues() {
        DynamicObjectCollection filters = this.getModel()
                .getEntryEntity("filters");
        // No rows gives null rather than an empty list.
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> filterList = new ArrayList<>(10);
        for (DynamicObject filter : filters) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("field", filter.getString("field"));
            map.put("label", filter.getString("label"));
            map.put("datatype", filter.getString("datatype"));
            map.put("compare", filter.getString("compare"));
            // The value is kept as an object, while the other five keys are read as strings.
            map.put("value", filter.get("value"));
            map.put("union", filter.getString("union"));
            filterList.add(map);
        }
        return filterList;
    }


}
