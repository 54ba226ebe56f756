/*
 * Runs the export settings dialog for a saved query analysis. The analysis is found from the pkId,
 * pageId and limit custom params. Before binding, the form copies the draft's sort rows into the
 * orders grid, fills their labels from the model, and forces csv for large row counts. Clicking an
 * order_field cell opens a field selector, and the "orders" close callback writes the chosen field
 * into the row. A successful btnok validates the settings, stores the sort order on the analysis
 * and starts the export with a number pattern built from precision. An "export" close callback
 * downloads the file URL found in its task info.
 */
package kd.epm.epdm.formplugin.analytics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.analytics.QueryAnalysisExportHelper;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;
import kd.epm.epdm.common.entity.FormValidEntity;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisExSettingEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalyticsdesignFullEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * @description 查询分析导出设置界面处理器
 */
public class EpdmAnalysisExSettingPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Upper limit on rows in the orders grid. When a newentry pushes the count past it,
     * afterDoOperation removes the row at this index, which is the ninth row.
     */
    private static final int maxOrderFields = 8;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers a click listener for the order_field text box, so click() receives its clicks
        // and can open the field selector.
        this.addClickListeners("order_field");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // getAnalysis returns null if any of the three custom params is missing, and then nothing
        // on the form is pre-filled.
        DynamicObject analysis = getAnalysis();
        if (null != analysis) {
            // The caller may leave out the count param. A null count applies no limit, and exactly
            // 500000 still leaves the format editable.
            Integer count = (Integer) this.getView().getFormShowParameter().getCustomParam("count");
            // large exports are forced to csv
            if (null != count && count > 500000) {
                this.getModel().setValue("format", "csv");
                // Disabling the field stops the user from changing the forced csv format back.
                this.getView().setEnable(false, "format");
            }
            // Saved sort rows are read from the analysis draft. An empty list leaves the grid as
            // the model built it.
            List<Map<String, Object>> mapList = QueryDesignerControlHelper.getEntityFromDraft(analysis, EpdmAnalyticsdesignFullEnum.orders.s());
            if (!mapList.isEmpty()) {
                IDataModelUtils.buildEntities(this.getModel().getEntryEntity("orders"), mapList);
            }

            DynamicObject model = analysis.getDynamicObject(EpdmAnalysisEnum.model.s());
            if (model != null) {
                // The label mapping is keyed by model id and is passed with the orders entry and
                // its order_field/order_label keys, so the helper can fill each row's label.
                Map<String, String> labelMapping = DataModelServiceHelper.get().getLabelMappingById(model.getLong("id"));
                DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), EpdmAnalyticsdesignFullEnum.orders.s(), "order_field", "order_label");
                // The flexpanelap panel is hidden when DataQueryIMUtils reports the model as
                // struct.
                this.getView().setVisible(!DataQueryIMUtils.isStruct(model.getLong("id")), "flexpanelap");
            }

        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A null or failed result is handled here and always returns early. The only work done is
        // trimming the grid after a newentry.
        if (null == operationResult || !operationResult.isSuccess()) {

            if ("newentry".equals(args.getOperateKey())) {
                DynamicObjectCollection orders = this.getModel().getEntryEntity(EpdmAnalyticsdesignFullEnum.orders.s());
                if (orders.size() > maxOrderFields) {
                    // Only the single row at index 8 is removed, then the grid is refreshed and a
                    // tip shows the limit of 8.
                    orders.remove(maxOrderFields);
                    this.getView().updateView(EpdmAnalyticsdesignFullEnum.orders.s());
                    this.getView().showTipNotification(String.format
                            (ResManager.loadKDString("最多只支持配置%1$d个排序字段。",
                                    "EpdmAnalysisExSettingPlugin_2", "epm-epml-formplugin"
                                    , new Object[0]), maxOrderFields));
                }
            }

            return;
        }
        if ("btnok".equals(opKey)) {
            DynamicObject analysis = getAnalysis();
            // Validation uses the analysis's model_id, or 0 when no analysis is found. On failure
            // its message is shown and nothing is exported.
            FormValidEntity validEntity = QueryAnalysisExportHelper.validitySetting(this.getModel(), null != analysis ? analysis.getLong("model_id") : 0L);
            if (validEntity.isTrue()) {
                if (null != analysis) {
                    // pageId and limit come from the same params that getAnalysis required, so
                    // both are non-null once analysis is non-null.
                    String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
                    Integer limit = (Integer) this.getView().getFormShowParameter().getCustomParam("limit");
                    // The grid's sort rows are written onto the analysis before the export call,
                    // so the export runs with them.
                    QueryDesignerControlHelper.setOrder(this.getModel(), analysis);
                    int precision = D.i(this.getModel().getValue(EpdmAnalysisExSettingEnum.precision.s()));
                    String format = D.s(this.getModel().getValue(EpdmAnalysisExSettingEnum.format.s()));
                    String precisionFormat;
                    // The decimal part is D.repeat(precision, "0", "") after the point, so
                    // precision 2 gives "#,##0.00". A precision of zero or below gives the integer
                    // pattern "#,##0".
                    if (precision > 0) {
                        precisionFormat = "#,##0." + D.repeat(precision, "0", "");
                    } else {
                        precisionFormat = "#,##0";
                    }

                    QueryAnalysisExportHelper.normalExport(this, this.getView(), pageId, analysis, limit, precisionFormat, format);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("查询方案无效或者已经被删除，请关闭页面重新选择查询方案。",
                            "EpdmAnalysisExSettingPlugin_1", "epm-epml-formplugin"
                            , new Object[0]));

                }
            } else {
                this.getView().showTipNotification(validEntity.message());
            }


        }
    }


    /**
     * 定义点击事件。 控件被点击时触发。
     *
     * @param evt 点击事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        // Only TextEdit sources are handled; clicks from any other control are ignored.
        if (src instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String fieldKey = source.getFieldKey();
            if ("order_field".equals(fieldKey)) {
                DynamicObject analysis = getAnalysis();
                if (null != analysis) {
                    DynamicObject model = analysis.getDynamicObject(EpdmAnalysisEnum.model.s());
                    // The focused row index of the orders grid is passed to the selector so the
                    // choice lands on that row.
                    int row = IDataModelUtils.getEntryRowIndex(this, EpdmAnalyticsdesignFullEnum.orders.s());

                    if (model != null) {
                        // No selector opens when the analysis has no model. The model id decides
                        // which fields can be chosen.
                        EtlFieldSelectFormPluginHelper.showFieldSelectorForm(this, this.getModel()
                                , model.getLong("id"), fieldKey, EpdmAnalyticsdesignFullEnum.orders.s(), null, null, row, null);
                    }

                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("查询方案无效或者已经被删除，请关闭页面重新选择查询方案。",
                            "EpdmAnalysisExSettingPlugin_1", "epm-epml-formplugin"
                            , new Object[0]));

                }

            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        if ("export".equals(action)) {
            Object returnData = event.getReturnData();
            // Return data that is not a Map is ignored. taskinfo is a JSON string whose "data"
            // value is itself a JSON string holding fileUrl. An empty value at any level stops the
            // download.
            if (returnData instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) returnData;
                String json = D.s(map.get("taskinfo"));
                if (!StringUtils.isEmpty(json)){
                    JSONObject jsonObject = JSON.parseObject(json);
                    json =  D.s(jsonObject.get("data"));
                    if (!StringUtils.isEmpty(json)){
                        jsonObject = JSON.parseObject(json);
                        String fileUrl =  D.s(jsonObject.get("fileUrl"));
                        if (!StringUtils.isEmpty(fileUrl)){
                            POIUtils.downloadFile(this.getView(), fileUrl);
                        }
                    }
                }


            }
        } else if ("orders".equals(action)) {
            // Maps each order grid column to the key of the selected field's data: fullnumber,
            // label and type.
            Map<String, String> mapping = new HashMap<>(8);
            mapping.put("order_field", "fullnumber");
            mapping.put("order_label", "label");
            mapping.put("order_datatype", "type");
            QueryDesignerControlHelper.fieldsFullCallBack(this.getModel(), this.getView(), event, mapping);
            // The grid is refreshed after the callback writes the fields, so the new values are
            // displayed.
            this.getView().updateView(EpdmAnalyticsdesignFullEnum.orders.s());
        }
    }

    /**
     * 获取当前方案对象
     */
    protected DynamicObject getAnalysis() {
        // All three params must be present even though only pkId and pageId are used for the
        // lookup. Every caller null-checks the result.
        Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("pkId");
        String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
        Integer limit = (Integer) this.getView().getFormShowParameter().getCustomParam("limit");
        if (null == pkId || null == pageId || null == limit) {
            return null;
        }
        DynamicObject analysis = QueryDesignerControlHelper.getAnalysisDy(pkId, pageId);
        return analysis;
    }


}
