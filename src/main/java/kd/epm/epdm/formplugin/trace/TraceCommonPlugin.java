/*
 * Shows the trace rows of one data model in a list, taking the model id, link source, field values
 * and error message from the form's custom parameters. The custom data provider fetches one page
 * through TraceDataHelper and writes three things to the page cache: the total count, the page
 * rows as JSON and the page's start offset. It then returns the view that getNullResultView
 * builds. packageData later fills each cell from that cached page, so the cache writes must come
 * before any row is packaged. Export reads the cached total, and the trace-balance button maps the
 * selected cached row onto balance-model fields before opening epdm_trace_main.
 */
package kd.epm.epdm.formplugin.trace;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.BalanceComputeHelper;
import kd.epm.epdm.business.trace.TraceDataHelper;

public class TraceCommonPlugin extends AbstractBaseListPlugin {

    /**
     * Page-cache keys that link the data provider, which writes them, to packageData, export and
     * traceBalance, which read them.
     */
    private final static String RealCount = "RealCount";
    private final static String ListData = "ListData";
    private final static String Start = "start";

    private final static String list_index = "list_index";

    /**
     * Loaded from the page cache once per plugin instance, on the first packageData call; start is
     * loaded at the same moment.
     */
    private List<Map<String, Object>> data;
    private int start;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Export reads this field back with getValue, so it must be set here.
        setValue("srcdatamodel", getDatamodelId());

        // An error message also makes the data provider skip the fetch, so the list stays empty as
        // well as the buttons being disabled.
        String errorMsg = getErrorMsg();
        if(StringUtils.isNotEmpty(errorMsg)){
        	//有错误信息时，不允许点击导出、刷新和联查余额按钮
            getView().setEnable(false, "export", "refresh","tracebalance");
            //给出错误提示
            getView().showErrorNotification(errorMsg);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // 先创建序号列
        args.addListColumn(BillListUtil.createDynamicTextListColumn(list_index, ResManager.loadKDString("序号", "TraceCommonPlugin_1", "epm-epml-formplugin")));

        List<IListColumn> columns = TraceDataHelper.createTraceListColumn(getDatamodelId());
        columns.forEach(e -> {
            args.addListColumn(e);
        });
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Without a model id, or when an error message was passed, nothing is fetched and
                // the view is built with a row count of 0.
                if (IDUtils.isNotNull(getDatamodelId()) && StringUtils.isEmpty(getErrorMsg())) {
                    EPDMDataResponse<List<Map<String, Object>>> response = TraceDataHelper.getDataModelData(getDatamodelId(), getLinksrc(), getFieldValue(), start, limit);
                    // RealCount feeds getRealCount for paging and the export total; ListData and
                    // start are what packageData and traceBalance index into.
                    getPageCache().put(RealCount, String.valueOf(response.getPager().getTotal()));
                    getPageCache().put(ListData, SerializationUtils.toJsonString(response.getData()));
                    getPageCache().put(Start, String.valueOf(start));
                    // For example, start 20, limit 20 and 7 returned rows build the view from 20,
                    // 20 and 7.
                    return TraceDataHelper.getNullResultView(start, limit, response.getData().size());
                }
                return TraceDataHelper.getNullResultView(start, limit,0);
            }

            @Override
            public int getRealCount() {
                return D.i(getPageCache().get(RealCount));
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        String fieldKey = column.getFieldKey();
        if (null == data) {
            data = getData();
            start = getStart();
        }
        // The row id is the absolute row position. With id 25 and a cached start of 20, the row is
        // shown as 26 and its values come from cached entry 5.
        int index = D.i(rowData.get("id"));
        if (list_index.equalsIgnoreCase(fieldKey)) {
            e.setFormatValue(String.valueOf((index + 1)));
        }
        // This also runs for the index column. The row number stays unless the cached row map has
        // a non-null value under that key.
        Map<String, Object> values = data.get(index - start);
        Object value = values.get(fieldKey);
        if (null != value) {
            e.setFormatValue(value);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();

        if ("export".equals(opKey)) {
            // Passes the total count cached by the most recent page fetch.
            TraceDataHelper.exportData(getView(), (DynamicObject) getValue("srcdatamodel"), getLinksrc(),
                    getFieldValue(), D.i(getPageCache().get(RealCount)));
        }
    }

    private Map<String, Object> getFieldValue() {
        Map<String, Object> fieldValue = (Map<String, Object>) getFormCustomParam("epdm_datamodel_fieldvalue");
        return fieldValue;
    }

    private String getLinksrc() {
        return (String) getFormCustomParam("epdm_datamodel_linksrc");
    }

    private Long getDatamodelId() {
        return IDUtils.toLong(getFormCustomParam("epdm_datamodel_id"));
    }

    private List<Map<String, Object>> getData() {
        String seria = getPageCache().get(ListData);
        // A null or empty cached string yields an empty list, so later index lookups see size 0.
        return StringUtils.isNotEmpty(seria) ? SerializationUtils.fromJsonString(seria, List.class) : Collections.emptyList();
    }

    private int getStart() {
        return D.i(getPageCache().get(Start));
    }

    private String getErrorMsg() {
        return (String) getFormCustomParam("epdm_datamodel_errormsg");
    }

    //*************联查余额**************//
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        if ("tracebalance".equals(itemKey)) {
            traceBalance();
        }
    }

    private void traceBalance() {
        BillList billList = this.getBillList();
        ListSelectedRow selectedRowInfo = billList.getCurrentSelectedRowInfo();
        if(selectedRowInfo == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "TraceCommonPlugin_2", "epm-epml-formplugin"));
            return;
        }
        List<Map<String, Object>> dataList = this.getData();
        int start = this.getStart();
        // The row key counts from the start of the list, so less the cached start offset it indexes
        // the cached page, as packageData does with id - start.
        int currentRow = selectedRowInfo.getRowKey() - start;

        // A row outside the cached page does nothing and shows no message.
        if(dataList.size()>currentRow){
            Map<String, Object> rowData = dataList.get(currentRow);
            String batNum = (String)rowData.get("fbatchno");
            // Gets the mapping from this model's field keys to balance-model field keys, chosen by
            // the row's batch number.
            Map<String,String> fieldMap = BalanceComputeHelper.getModelAndBalanceFieldMap(batNum,this.getDatamodelId());
            if(!fieldMap.isEmpty()){
                Map<String,Object> sourceMap = new HashMap<>(fieldMap.size());
                // Copies only non-null values, renamed to balance fields. For example, mapping
                // {fa: fb} with fa = 100 gives {fb: 100}.
                for(Map.Entry<String,String> entry : fieldMap.entrySet()){
                    String tarField = entry.getKey();
                    String srcField = entry.getValue();
                    Object val = rowData.get(tarField);
                    if(val != null){
                        sourceMap.put(srcField,val);
                    }
                }

                FormShowParameter formShowParameter = new FormShowParameter();
                // TraceMainPlugin reads tarDatamodelNumber and tarFields from these custom
                // parameters.
                formShowParameter.setFormId("epdm_trace_main");
                formShowParameter.setCustomParam("tarDatamodelNumber", DataModelPresetEnum.T_EPM_BALANCE.getNumber());
                formShowParameter.setCustomParam("tarFields", sourceMap);

                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
                this.getView().showForm(formShowParameter);
            }else{
                // An empty mapping means the model has no link to the balance model.
                this.getView().showTipNotification(ResManager.loadKDString("当前数据模型与余额模型不存在关联关系，无法联查。","TraceCommonPlugin_3","epm-epml-formplugin"));
            }
        }
    }
}
