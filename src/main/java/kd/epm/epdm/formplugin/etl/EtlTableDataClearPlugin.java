/*
 * Edits the filter rows that define which table data is cleared for a data model, and hands them
 * back to the form that opened it. The opener passes dataModelId and, optionally, a clearScope
 * JSON array. When the new data is created, that array becomes rows in "filterentry". Clicking the
 * "field" cell opens a field selector. Its returned data fills that row's field, name and datatype
 * through closedCallBack. On "btnok" the rows first go through a where-clause build. The whole row
 * collection is then returned to the parent under "collection" and the dialog closes.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.business.etl.vo.TableDataClearRange;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EtlTableDataClearPlugin extends AbstractFormPlugin {

    public final static String FILTER_ENTRY_NAME = "filterentry";

    /**
     * Read once in initialize; the field selector uses it to list the fields of this data model.
     */
    public Object dataModelId;

    @Override
    public void initialize() {
        super.initialize();
        dataModelId = this.getView().getFormShowParameter().getCustomParam("dataModelId");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("field");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        String clearScope = (String) this.getView().getFormShowParameter().getCustomParam("clearScope");
        // When clearScope is absent or empty, the entry keeps whatever rows the new data was
        // created with.
        if (StringUtils.isEmpty(clearScope)) {
            return;
        }
        // Existing rows are cleared before parsing, so a clearScope that parses to an empty list
        // leaves the entry with no rows.
        this.getModel().deleteEntryData(FILTER_ENTRY_NAME);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FILTER_ENTRY_NAME);

        List<TableDataClearRange> rangeList = JSONUtils.parseArray(clearScope, TableDataClearRange.class);
        if (CollectionUtils.isEmpty(rangeList)) {
            return;
        }
        // Each range becomes one new row, copying its id, field, name, data type, compare type and
        // value.
        for (TableDataClearRange range : rangeList) {
            DynamicObject row = entryEntity.addNew();
            row.set("id", range.getId());
            row.set("field", range.getField());
            row.set("name", range.getName());
            row.set("datatype", range.getDataType());
            row.set("comparetype", range.getCompareType());
            row.set("value", range.getValue());
        }
    }


    /*
     * 点击字段时打开字段选择界面
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        TextEdit source = (TextEdit) evt.getSource();
        String fieldKey = source.getFieldKey();
        // Only "field" is registered for clicks in registerListener, so the cast to TextEdit
        // relies on that one control.
        if (fieldKey.equals("field")) {
            // The index of the focused row is passed so that the selected field can be written
            // back into that row. closedCallBack handles the reply under the action id
            // "filterentry".
            int row = IDataModelUtils.getEntryRowIndex(this, FILTER_ENTRY_NAME);
            EtlFieldSelectFormPluginHelper.showFieldSelectorForm(
                    this,
                    this.getModel(),
                    D.l(dataModelId),
                    null,
                    FILTER_ENTRY_NAME,
                    null,
                    null,
                    row,
                    null
            );
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // A selector closed without returning data leaves the rows unchanged.
        if (null == event.getReturnData()) {
            return;
        }

        String actionId = event.getActionId();
        //分录字段参考数据集
        if (actionId.equals(FILTER_ENTRY_NAME)) {
            // Maps each entry field to the key it is filled from in the selector result: field
            // from fullnumber, name from label, datatype from type.
            Map<String, String> mapping = new HashMap<>(8);
            mapping.put("field", "fullnumber");
            mapping.put("name", "label");
            mapping.put("datatype", "type");
            QueryDesignerControlHelper.fieldsFullCallBack(this.getModel(), this.getView(), event, mapping);
            this.getView().updateView(FILTER_ENTRY_NAME);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        if (operateKey.equals("btnok")) {
            OperationResult operationResult = args.getOperationResult();
            // Only an explicit failure stops the handler; a null result still returns the rows.
            if (operationResult != null && !operationResult.isSuccess()) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("filterentry");
            // The built where clause is discarded, so this call matters only if it throws. Any
            // exception it raises stops the handler before the rows are returned and the dialog is
            // closed.
            preSqlCheck(entryEntity);
            JSONObject result = new JSONObject();
            result.put("collection", entryEntity);
            this.getView().returnDataToParent(result);
            this.getView().close();
        }

    }

    private void preSqlCheck(DynamicObjectCollection entryEntity) {
        // Maps the entry's field, comparetype, value and datatype columns into the key layout the
        // where-clause builder reads, with "emptyfield" in the remaining slots.
        FilterEntityKey entityKey = new FilterEntityKey("field", "comparetype", "emptyfield", "value",
                "datatype", "emptyfield", "emptyfield", "emptyfield");
        EtlDataViewHelper.getWhereFromFilterEntity(entryEntity, entityKey);
    }

}
