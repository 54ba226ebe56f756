/*
 * Drives a data-permission panel for a data model. It builds on a filter-grid panel and fills an
 * entry grid with the fields fetched for the referenced model id. Each row is marked visible
 * unless its id appears in the refmodel_field_value custom parameter. createElements turns the
 * same field list into typed input elements, and getFormatResultData packs the rows switched to
 * hidden into a JSON id-to-number map under REFMODEL_FIELD_VALUE. Both beforeBindData and
 * createElements read the field list through ThreadCache under one fixed key, and receiveMessage
 * hands the formatted result back for the queryValidate operation.
 */
package kd.epm.epdm.formplugin.dataperm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.CheckBox;
import kd.epm.epbs.business.page.model.DateTimeElement;
import kd.epm.epbs.business.page.model.DecimalEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.IntegerEditElement;
import kd.epm.epbs.business.page.model.LongEditElement;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.common.filtergrid.AbstractFilterGridPanelPlugin;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

public class EpdmDataPermDataModelPlugin  extends AbstractFilterGridPanelPlugin implements IConsumerService {

    /**
     * 属性：自定义字段权限配置(引用模型字段)
     * eg、key：{"KEY_MODEL_ID":"1111111","refModelId":"1111"，refmodel_field_value:{字段id:字段number}}
     *
     */
    public static final String REFMODEL_FIELD_VALUE = "refmodel_field_value";

    /**
     * Reads the KEY_MODEL_ID custom parameter passed when the form was shown and converts it with
     * IDUtils.toLong.
     */
    protected Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    /**
     * The field list and entry grid are driven by this referenced model id, not by getModelId.
     */
    protected Long getRefModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("refModelId"));
    }

    /**
     * A KDBizException from the service shows the message as an error notification and yields an
     * empty array, so no entry rows and no elements are built.
     */
    private JSONArray getRefModelFieldBeans() {
        return ThreadCache.get("getRefModelFieldBeans", () -> {
            try {
                return DataModelServiceHelper.get().getDataModelFields(getRefModelId());
            } catch (KDBizException e) {
                getView().showErrorNotification(e.getMessage());
                return new JSONArray();
            }
        });
    }

    @Override
    protected List<Map<String,Object>> initDynamicFilterGrid(GetFilterFieldsParameter getFilterFieldsParameter) {
        // Restricts the filter fields to the main entity before the base class builds the grid.
        getFilterFieldsParameter.setOnlyMainEntityField(true);
        return super.initDynamicFilterGrid(getFilterFieldsParameter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The base binding runs first, and then the field rows are filled from the same cached
        // field list that createElements uses.
        super.beforeBindData(e);
        //初始化字段权限分录
        initFieldPermEntryEntity(getRefModelFieldBeans());
    }

    /**
     * 初始化分录字段列表
     */
    private void initFieldPermEntryEntity(JSONArray values) {
        if (CollectionUtils.isNotEmpty(values)) {
            // Rows are created in one batch, and the loop fills them by position i in the order of
            // values.
            this.getModel().batchCreateNewEntryRow("bizmodelfieldentryentity", values.size());
            int i = 0;
            String jsonStr = (String) getView().getFormShowParameter().getCustomParam("refmodel_field_value");
            // With no parameter the map is empty, so every row starts visible.
            Map<String, String> map = jsonStr == null ? Collections.emptyMap() : SerializationUtils.fromJsonString(jsonStr, HashMap.class);
            for (Object value : values) {
                JSONObject json = (JSONObject) value;
                this.getModel().setValue("field_id", json.get("id"), i);
                this.getModel().setValue("field_number", json.getString("field"), i);
                this.getModel().setValue("field_name", json.getString("label"), i);
                // The id is turned into a string before lookup, because keys read back from JSON
                // are strings; for example, id 1001 becomes "1001", and if that key is present the
                // row gets "0" (hidden), otherwise "1".
                this.getModel().setValue("field_visiableperm", map.containsKey(json.get("id")+"")? "0" : "1", i++);
                }
            // Clears the changed flag so that filling the rows programmatically is not taken as a
            // user edit.
            getModel().setDataChanged(false);
        }
    }

    /**
     * 元素构建
     */
    protected void createElements(Area area) {
        // Fields whose data type maps to no enum value, or to a type not listed below, get no
        // element and are skipped.
        getRefModelFieldBeans().forEach(e -> {
            Element element = null;
            JSONObject json = (JSONObject)e;
            DataModelFieldDataTypeEnum dataType = DataModelFieldDataTypeEnum.iscxToEpdmTypeEnum(json.getString("data_type"));
            if (dataType != null) {
                switch (dataType) {
                    case VARCHAR:
                    case STRING:
                    case TEXT:
                        // Each element uses the field label as caption, the field name as key, and
                        // an empty default value.
                        element = getDynamicElememt(json.getString("label"), json.getString("field"), "", TextEditElement.class);
                        break;
                    case LONG:
                    case BIGINT:
                        element = getDynamicElememt(json.getString("label"), json.getString("field"), "", LongEditElement.class);
                        break;
                    case INTEGER:
                        element = getDynamicElememt(json.getString("label"), json.getString("field"), "", IntegerEditElement.class);
                        break;
                    case DECIMAL:
                    case BIGDECIMAL:
                    case FLOAT:
                    case DOUBLE:
                        element = getDynamicElememt(json.getString("label"), json.getString("field"), "", DecimalEditElement.class);
                        break;
                    case DATETIME:
                    case TIMESTAMP:
                        element = getDynamicElememt(json.getString("label"), json.getString("field"), "", DateTimeElement.class);
                        break;
                    case BOOLEAN:
                        element = getDynamicElememt(json.getString("label"), json.getString("field"), "", CheckBox.class);
                        break;
                }
            }
            if (element != null) {
                area.addElement(element);
            }
        });
    }

    @Override
    public EpbsOperationResult getFormatResultData() {
        // Hidden fields are added only when the base result succeeded; a failed result is returned
        // unchanged.
        EpbsOperationResult res = super.getFormatResultData();
        if (res.isSuccess()) {
            DynamicObjectCollection dys = this.getModel().getEntryEntity("bizmodelfieldentryentity");
            Map<Long, String> map = new HashMap<>(16);
            //屏蔽字段(key:字段id,value:字段number)
            if (!dys.isEmpty()) {
                dys.forEach(e -> {
                    // An unchecked visibility box means hidden, and the row's id is recorded with
                    // its field number.
                    if (!e.getBoolean("field_visiableperm")) {
                        map.put(e.getLong("field_id"), e.getString("field_number"));
                    }
                });
            }
            //存在屏蔽字段，则记录
            if (!map.isEmpty()) {
                Map<String, Object> mapres = (Map) res.getData();
                if (mapres == null) {
                    // The base result may carry no data map, so one is created and attached before
                    // writing into it.
                    mapres = new HashMap<>();
                    res.setData(mapres);
                }
                // This key holds the same string as refmodel_field_value, so the JSON written
                // here, for example {1001:"amount"} stored as {"1001":"amount"}, is what
                // initFieldPermEntryEntity reads back to mark rows hidden.
                mapres.put(EpdmDataPermDataModelPlugin.REFMODEL_FIELD_VALUE, SerializationUtils.toJsonString(map));
            }
        }
        return res;
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        // Any other operation key gets a fresh default result instead of the formatted data.
        if("queryValidate".equals(context.getOpKey())) {
            return getFormatResultData();
        }
        return new EpbsOperationResult();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only a MultiF7Result return gets extra handling; every other return goes only to the
        // base class.
        if (closedCallBackEvent.getReturnData() != null && closedCallBackEvent.getReturnData() instanceof MultiF7Result) {
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            MultiF7Result res = (MultiF7Result)closedCallBackEvent.getReturnData();
            res.getSelectedMemberList().forEach(e -> {
                ListSelectedRow listSelectedRow = new ListSelectedRow(e.getId(), true);
                listSelectedRow.setName(e.getName());
                listSelectedRow.setNumber(e.getNumber());
                listSelectedRows.add(listSelectedRow);
            });
            //将选中成员转为列表选中行，回传给过滤表格
            ClosedCallBackEvent c = new ClosedCallBackEvent(closedCallBackEvent.getSource(), closedCallBackEvent.getActionId(), listSelectedRows);
            // The rebuilt event keeps the original source and action id but carries the selected
            // rows, and it is bound to this view before being passed to the filtergridap control.
            c.setView(getView());
            ((FilterGrid)getView().getControl("filtergridap")).closedCallBack(c);
        }
    }
}
