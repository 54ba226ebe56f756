/*
 * Edits one elimination plan, chiefly its "diffs" rows and the balancing dimensions chosen for
 * each row. Each row keeps two linked values: a serialized MultiDimF7Result in "rowdata" and its
 * display text in "dims", both written by setRowData and read back by getRowData. On load, each
 * row's "balancedim" sub-entries are turned into rowdata. The "dims" picker edits rowdata through
 * closedCallBack. Save reverses the flow by rebuilding "balancedim" from rowdata. Row indexes are
 * always the one-based "seq" minus one.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.check.model.f7.DimParamter;
import kd.epm.epdm.business.check.model.f7.MultiDimF7Result;
import kd.epm.epdm.business.check.model.f7.MutiDimF7Parameter;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.check.util.CheckF7Util;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.common.check.util.CheckCommonUtil;

/**
 * 抵销方案编辑插件
 *
 * epml_elinplan
 */
public class CheckElimPlanEditPlugin extends AbstractBaseListPlugin {

    /**
     * Key of the clickable "dims" field in each diff row; it is also the action id of the picker's
     * close callback, which closedCallBack matches on.
     */
    private static final String DIMS = "dims";
    public static final String ENTRYENTITY = "diffs";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(new String[]{DIMS});
        // The catalog F7 listener lets beforeF7Select limit the catalog picker to the chosen
        // scenario.
        this.addF7SelectListener(this,new String[] {"catalog"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);


        // Only new records are prefilled, from the custom params the list plugin sets when its add
        // button opens this form.
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()){
            if (IDUtils.isNotNull(getFormCustomParam("catalogId"))){
                getModel().setValue("catalog",getFormCustomParam("catalogId"));
            }
            if (IDUtils.isNotNull(getFormCustomParam("checkscenario"))){
                getModel().setValue("checkscenario",getFormCustomParam("checkscenario"));
            }
        }


        DynamicObjectCollection dc = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        if (!dc.isEmpty()){
            // Keyed by zero-based row index, e.g. a row with seq 3 is stored under 2. Rows with no
            // "balancedim" entries get no map entry, so their rowdata is left as bound.
            Map<Integer,MultiDimF7Result> rowDataMap = new HashMap<>();
            dc.forEach(entry ->{
                if (!entry.getDynamicObjectCollection("balancedim").isEmpty()){
                    MultiDimF7Result rowData = new MultiDimF7Result();
                    for (DynamicObject balancedim : entry.getDynamicObjectCollection("balancedim")) {
                        DimParamter dimParamter = new DimParamter();
                        dimParamter.setRefNumber(balancedim.getString("membernum"));
                        rowData.addSelectRangeScope(balancedim.getString("dimnum"), dimParamter);
                    }
                    rowDataMap.put(entry.getInt("seq")-1,rowData);
                }
            });

            // Display names are filled only when a scenario is set; otherwise each result keeps
            // only the dimension keys and member reference numbers read above.
            if (getScenario() != null) {
                SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(getScenario().p1);
                CheckF7Util.fillMultiDimF7ResultShowName(sceneInfo.getPkId(), sceneInfo.getOrgStructPlan(), rowDataMap.values());
            }
            // setRowData writes "rowdata" and "dims" into the model, so the dirty flag is reset
            // afterwards to keep merely opening the form from counting as a change.
            rowDataMap.forEach((k,v) -> {
                setRowData(v,k);
            });
        }
        this.getModel().setDataChanged(false);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        if (e.getSource() instanceof Save){
            // The permission check runs before any field validation.
            CheckCommonUtil.checkPermission(getView().getFormShowParameter().getStatus(), AppUtils.getAppPkId(this.getView()), "epml_elinplan");

            String number = (String) getModel().getValue("number");
            // Any failed check shows a tip, cancels the save and returns, so only the first
            // problem found is reported.
            if (!CheckCommonUtil.checkNumber(number)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                                "CheckElimPlanEditPlugin_1", "epm-epml-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }

            if (getModel().getValue("catalog") == null){
                this.getView().showTipNotification(
                        ResManager.loadKDString("分类为必填项。",
                                "CheckElimPlanEditPlugin_5", "epm-epml-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }

            DynamicObjectCollection diffs = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
            if (CollectionUtil.isEmpty(diffs)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请至少维护一行差异处理。",
                                "CheckElimPlanEditPlugin_2", "epm-epml-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }


            // Each save clears every row's "balancedim" and re-adds one sub-entry per dimension
            // key in that row's rowdata, holding the member reference number. A row with blank
            // rowdata gets an empty result from getRowData and so ends with no sub-entries.
            for (DynamicObject diff: diffs) {
                DynamicObjectCollection balancedims = diff.getDynamicObjectCollection("balancedim");
                balancedims.clear();
                MultiDimF7Result multiDimF7Result = getRowData(diff.getInt("seq")-1);
                if (multiDimF7Result!=null){
                    multiDimF7Result.getDimMemSelectRangeMap().forEach((k,v) -> {
                        DynamicObject balancedim = balancedims.addNew();
                        balancedim.set("dimnum",k);
                        balancedim.set("membernum",v.getRefNumber());
                    });
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if ("catalog".equals(name)){
            // With no scenario, the filter "1 = 2" matches nothing, so the catalog picker shows no
            // rows.
            Long checkScenarioId = IDUtils.toLong2(getModel().getValue("checkscenario_id"));
            if (IDUtils.isNull(checkScenarioId)){
                event.addCustomQFilter(new QFilter("1", "=", 2));
            }else {
                event.addCustomQFilter(new QFilter("checkscenario", "=", checkScenarioId));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof Save){
            // Only the first successful primary key is passed to the cache clear.
            List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
            if (!pkIds.isEmpty()) {
                CheckElimServiceHelper.clearElimInfoCache(new long[]{IDUtils.toLong2(pkIds.get(0))});
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (DIMS.equals(key)) {
            clickDIMSObject();
        }
    }

    /**
     * Needs a scenario, because the picker is scoped to that scenario's check template dimension
     * fields. It opens preset with the first selected row's current rowdata.
     */
    private void clickDIMSObject() {
        if(getScenario() == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择情景。","CheckElimPlanEditPlugin_4", "epm-epml-formplugin", new Object[0]));
        }
        MutiDimF7Parameter f7Parameter = new MutiDimF7Parameter();
        f7Parameter.setCaption(ResManager.loadKDString("补差维度","CheckElimPlanEditPlugin_3", "epm-epml-formplugin", new Object[0]));
        f7Parameter.setSceneId(getScenario().p1);
        f7Parameter.setShowDimScope(new HashSet<>(CheckTmplHelper.getCheckDimsFields(getScenario().p1).keySet()));
        f7Parameter.setDimMemSelectRangeMap(getRowData(((EntryGrid)this.getControl(ENTRYENTITY)).getSelectRows()[0]));
        CheckF7Util.showMutiDimF7Page(getView(), f7Parameter, new CloseCallBack(this, DIMS));
    }
    /**
     * Returns the scenario id as p1 and its number, or null when none is chosen; callers test for
     * null before reading p1.
     */
    protected Pair<Long, String> getScenario() {
        DynamicObject checkscenario = (DynamicObject) this.getModel().getValue("checkscenario");
        if (checkscenario != null) {
            return Pair.onePair(checkscenario.getLong("id"), checkscenario.getString("number"));
        } else {
            return null;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // A null return, such as a picker closed without a choice, leaves the row unchanged.
        // Otherwise the result goes to the first row selected at close time.
        if (actionId.equals(DIMS) && evt.getReturnData() != null) {
            setRowData((MultiDimF7Result) evt.getReturnData(), ((EntryGrid)this.getControl(ENTRYENTITY)).getSelectRows()[0]);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newvalue = e.getChangeSet()[0].getNewValue();
        int row = e.getChangeSet()[0].getRowIndex();
        /** 补差维度 */
        if ((newvalue == null || StringUtils.isEmpty(newvalue.toString().trim())) && DIMS.equals(key)) {
            this.setRowData(null, row);
        }
    }

    public void setRowData(MultiDimF7Result rowdata, int row) {
        // A null result clears "rowdata". The display text is built from the scenario id, and is
        // null when no scenario is set.
        getModel().setValue("rowdata", rowdata == null?null:toByteSerialized(rowdata), row);
        getModel().setValue(DIMS, getScenario() == null?null:CheckF7Util.toPlantString(getScenario().p1,rowdata), row);
    }

    public MultiDimF7Result getRowData(int row) {
        String rowmodelcache =(String)getModel().getValue("rowdata", row);
        // A blank cache yields a new empty result rather than null.
        return StringUtils.isEmpty(rowmodelcache)?new MultiDimF7Result():(MultiDimF7Result) deSerializedBytes(rowmodelcache);
    }
}
