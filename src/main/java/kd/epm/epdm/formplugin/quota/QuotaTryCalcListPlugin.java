/*
 * Shows trial-calculation results passed in by the opening page. Columns come from the serialized
 * "trycalc_fields" map of field key to caption, placed after a row-number column. The data
 * provider returns placeholder rows sized to the "trycalc_data" list and stores the row count in
 * the page cache for paging. packageData then fills each cell from that list, using the row's id
 * as the position. The data field is assigned in getData and read in packageData, so cell filling
 * depends on getData having run first.
 */
package kd.epm.epdm.formplugin.quota;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.formplugin.EpdmAbstractBaseListPlugin;

public class QuotaTryCalcListPlugin extends EpdmAbstractBaseListPlugin {
    /**
     * Page-cache key for the total row count; getData writes it and getRealCount reads it for
     * paging.
     */
    private static final String RealCount = "RealCount";//实际取数总行数
    private static final String list_index = "list_index";//序号列
    /**
     * Stays null until the provider's getData runs; packageData returns early while it is empty.
     */
    private List<Map<String, Object>> data;//保存拉取运算结果的list对象，全局变量，在运算拉取结果的时候都会使用

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //清单增加提示信息
        Label tip = (Label) this.getControl("tip");
        tip.setText(ResManager.loadKDString("仅抽取1000行的数据进行试计算，显示前100行数据结果。", "QuotaTryCalcListPlugin_1", "epm-epml-formplugin"));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        //序号列
        args.addListColumn(BillListUtil.createDynamicTextListColumn(list_index,ResManager.loadKDString("序号", "TraceCommonPlugin_1", "epm-epml-formplugin")));

        //动态字段名称
        String fieldsStr =  (String) this.getFormCustomParam("trycalc_fields");
        if(StringUtils.isNotEmpty(fieldsStr)) {
            // A LinkedHashMap keeps insertion order, so columns follow the serialized order. Each
            // key becomes the field key that packageData looks up in the row maps.
            LinkedHashMap<String, String> fields = (LinkedHashMap) ObjectSerialUtil.deSerializedBytes(fieldsStr);

            fields.entrySet().stream().forEach(entry -> {
                args.addListColumn(BillListUtil.createDynamicTextListColumn(entry.getKey(),entry.getValue()));
            });
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                //运算拉取结果值
                data = (List<Map<String, Object>>) getFormCustomParam("trycalc_data");

                if(CollectionUtils.isNotEmpty(data)) {
                    int total = null==data? 0:data.size();

                    // getRealCount is a separate call, so the total must be kept in the page cache
                    // for it to report.
                    getPageCache().put("RealCount", String.valueOf(total));

                    // The rows carry no values yet; each row's id is later used as the position in
                    // data.
                    return QuotaHelper.get().getNullResultView(start,limit, total);
                }
                else
                    return QuotaHelper.get().getNullResultView(start,limit, 0);
            }

            /**
             * 获取数量，用于分页
             * @return
             */
            @Override
            public int getRealCount() {
                //实际拉取的数量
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

        if(CollectionUtils.isEmpty(data)) {
            return;
        }
        // The row id is a zero-based position in data; the number column shows it plus one, so id
        // 0 shows "1".
        int index = D.i(rowData.get("id"));
        if(list_index.equalsIgnoreCase(fieldKey)) {
            e.setFormatValue(String.valueOf(index+1));
        }

        //普通字段的填充值
        Map<String, Object> values = data.get(index);
        Object value = values.get(fieldKey);
        // A null value leaves any value set before, so the number column keeps its row number
        // unless the row map has a list_index key.
        if(null != value) {
            e.setFormatValue(value);
        }
    }
}
