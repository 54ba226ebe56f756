/*
 * Runs a page for keeping exchange rates per rate plan and per period. The left tree lists the
 * rate plans of the chosen period type, and the entry grid shows the stored rates for the chosen
 * period and the focused plan. The page cache carries the state that is shared between requests:
 * the focused plan id, an unsaved-changes flag, a tree-rebuild flag, the node id of a pending tree
 * click, and the grid row that a currency picker is filling. Refresh, tree navigation and closing
 * ask for confirmation while edits are unsaved, and each confirm dialog comes back through
 * confirmCallBack under its own callback id. Saving replaces every stored rate of the period and
 * plan with the grid rows.
 */
package kd.epm.epdm.formplugin.check.scheme;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.check.ExchangeRate;
import kd.epm.epbs.business.check.ExchangeRateHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;

/**
 * <p>汇率方案</p>
 */
public class ExchangeRateListPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener, IUserMemoryPlugin {
    /**
     * Used to record the I/O failure of an export; no other path logs through it.
     */
    WatchLogger logger= EpbsLogFactory.getWatchLogInstance(true,ExchangeRateListPlugin.class);
    /**
     * Page-cache key for the id of the focused rate-plan node, kept as a string. Callers treat an
     * id that converts to 0 as meaning no plan is selected.
     */
    public static final String FOCUS_NODE_ID = "FocusNodeId";
    /**
     * Page-cache key that refreshLeftTree sets just before it clicks a node. treeNodeClick removes
     * it and uses it to load the grid without tip messages.
     */
    public static final String INITLEFTTREE_FLAG = "initLeftTree";
    public static final String key_entryentity = "entryentity";
    /**
     * Grid columns whose edits mark the page as unsaved in propertyChanged. modifier and
     * modifytime are left out because the page only fills them from the query.
     */
    private final static List<String> entryfields = Arrays.asList("scurrency", "tcurrency", "periodend", "average", "userdefine", "precision");

    @Override
    public void initialize() {
        super.initialize();
        // Tree clicks go to treeNodeClick, which decides whether the grid can switch plans
        // straight away or must first ask about unsaved edits.
        getTreeView().addTreeNodeClickListener(this);
    }
    /**
     * Builds the remembered-selection bean for this form's period-type control and declares period
     * as its F7 field.
     */
    public UserMemoryBean initUserMemoryBean(){
        UserMemoryBean bean = UserQuerySelectHelper.get(AppTypeEnum.EPML,"periodtype",getView().getFormShowParameter().getFormId(),null,null);
        bean.getProp().setF7Fields(Collections.singletonList("period"));
        return bean;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two currency keys are clickable so that click can open a currency picker and note
        // which row it is filling.
        this.addClickListeners("catalog_add", "catalog_modify", "catalog_delete","scurrency","tcurrency");
        this.addItemClickListeners("toolbarap", "advcontoolbarap");
        // Both pickers pass through beforeF7Select, which can cancel them while edits are unsaved.
        EpbsControlUtils.addF7SelectListener(getView(), this,"period","periodtype");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //需自定义添加以下
        afterCreateNewDataWithUserMemory();
        // Passes false so that a first load with no period type or period yet shows no tip.
        doRefresh(false);
    }

    /**
     * Rebuilds the tree before the grid because refreshLeftTree writes the newly focused plan id
     * into the cache, and refreshEntryEntity reads that id to build its query. In the reverse
     * order the grid would load the rates of the previous plan.
     */
    private void doRefresh(boolean isShowMsg) {
        // 方案
        refreshLeftTree(getPageCache().get(FOCUS_NODE_ID));
        // 列表
        refreshEntryEntity(isShowMsg);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if("periodtype".equals(key)){
            if(getDataChanged()){
                getView().showTipNotification(ResManager.loadKDString("有未保存的数据，请先保存后再继续操作。", "ExchangeRateListPlugin_1", "epm-epml-formplugin"));
                event.setCancel(true);
            }
        }else if("period".equals(key)){
            if (getDataChanged()) {
                getView().showTipNotification(ResManager.loadKDString("有未保存的数据，请先保存后再继续操作。", "ExchangeRateListPlugin_1", "epm-epml-formplugin"));
                event.setCancel(true);
                return;
            }
            DynamicObject periodtype = (DynamicObject) getModel().getValue("periodtype");
            if(periodtype == null){
                getView().showTipNotification(ResManager.loadKDString("请先选择期间类型。", "ExchangeRateListPlugin_2", "epm-epml-formplugin"));
                event.setCancel(true);
                return;
            }
            // For example, with period type id 1001 selected, only periods whose periodtype equals
            // 1001 are offered.
            event.addCustomQFilter(new QFilter("periodtype","=", periodtype.getLong("id")));
        }
    }

    /**
     * Always empties the grid first, so failing checkSelectParam leaves it blank. Otherwise it
     * queries epml_exchangerate for the selected period and the focused plan, sorted by
     * modifytime, and copies each record into a new row.
     */
    private void refreshEntryEntity(boolean isShowMsg){
        this.getModel().deleteEntryData(key_entryentity);
        if(checkSelectParam(isShowMsg)){
            DynamicObjectCollection datas = QueryServiceHelper.query("epml_exchangerate",
                    "id,scurrency,tcurrency,periodend,average,userdefine,precision,modifier,modifytime",
                    new QFilter("period","=",IDUtils.toLong2(getModel().getValue("period_id")))
                            .and("rateplan","=",IDUtils.toLong2(getPageCache().get(FOCUS_NODE_ID))).toArray(),"modifytime");
            if(!datas.isEmpty()){
                // Row indexes come back in the same order as the query records, so rows[i]
                // receives record i; three records give three new rows.
                int[] rows = this.getModel().batchCreateNewEntryRow(key_entryentity, datas.size());
                for(int i=0;i<rows.length;i++){
                    DynamicObject rowEntity =  this.getModel().getEntryRowEntity(key_entryentity, rows[i]);
                    rowEntity.set("scurrency", datas.get(i).get("scurrency"));
                    rowEntity.set("tcurrency", datas.get(i).get("tcurrency"));
                    rowEntity.set("periodend", datas.get(i).get("periodend"));
                    rowEntity.set("average", datas.get(i).get("average"));
                    rowEntity.set("userdefine", datas.get(i).get("userdefine"));
                    rowEntity.set("precision", datas.get(i).get("precision"));
                    rowEntity.set("modifier", datas.get(i).get("modifier"));
                    rowEntity.set("modifytime", datas.get(i).get("modifytime"));
                }
                // The values were written straight onto the row objects, so the grid is sent to
                // the client explicitly.
                this.getView().updateView(key_entryentity);
                // Rows that come from the database count as saved.
                setDataChanged(false);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_save":
                this.doSave();
                break;
            case "btn_refresh":
                if (getDataChanged()) {
                    // A Yes under "refreshTip" in confirmCallBack drops the edits and refreshes
                    // with tips shown.
                    this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作?", "ExchangeRateListPlugin_3", "epm-epml-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshTip", this));
                } else {
                    doRefresh(true);
                }
                break;

            case "export":
                if (getDataChanged()) {
                    getView().showTipNotification(ResManager.loadKDString("有未保存的数据，请先保存后再继续操作。", "ExchangeRateListPlugin_1", "epm-epml-formplugin"));
                    return;
                } else {
                    doExport();
                }
                break;

            case "import":
                if (getDataChanged()) {
                    getView().showTipNotification(ResManager.loadKDString("有未保存的数据，请先保存后再继续操作。", "ExchangeRateListPlugin_1", "epm-epml-formplugin"));
                    return;
                } else {
                    doImport();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Opens the import form as a modal dialog, passing the period id and the focused plan id. Its
     * "refresh" close callback rebuilds the tree and grid in closedCallBack.
     */
    private void doImport(){
        if(checkSelectParam(true)){
            Long planId = getExchangePlanId(true);
            if(planId!=0L){
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epml_exchangerateimport");
                showParameter.setCustomParam("periodId", IDUtils.toLong2(getModel().getValue("period_id")));
                showParameter.setCustomParam("exchangePlanId",planId);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this,"refresh"));
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * Reads the focused plan id from the cache and shows a tip when it is 0 and isShowMsg is true.
     * Callers test for 0 themselves.
     */
    private Long getExchangePlanId(boolean isShowMsg){
        Long planId = IDUtils.toLong2(getPageCache().get(FOCUS_NODE_ID));
        if(planId==0L && isShowMsg){
            getView().showTipNotification(ResManager.loadKDString("请先选择汇率方案。", "ExchangeRateListPlugin_4", "epm-epml-formplugin"));
        }
        return planId;
    }

    /**
     * Loads the rates of the period and plan through ExchangeRateHelper, sorts them oldest first,
     * and hands them to ExchangeRateExportHelper. A non-empty URL it returns is sent to the client
     * as a download and logged with the plan number. The finally block hides the loading mask on
     * every exit, including the early return when there is no data.
     */
    private void doExport(){
        if(checkSelectParam(true)){
            Long planId = getExchangePlanId(true);
            if(planId!=0L){
                //生成表
                try {
                    //显示loading进度
                    getView().showLoading(ResManager.getLocaleString("导出中，请稍候...", "ExchangeRateListPlugin_5", "epm-epml-formplugin"));
                    Map<String, ExchangeRate> rateMap = ExchangeRateHelper.getExchangeRate(IDUtils.toLong2(getModel().getValue("period_id")),planId);
                    if(rateMap.isEmpty()){
                        getView().showTipNotification(ResManager.loadKDString("当前汇率方案下没有可导出的汇率数据。", "ExchangeRateListPlugin_6", "epm-epml-formplugin"));
                        // Returning here still runs the outer finally, so the loading mask does
                        // not stay on screen.
                        return;
                    }
                    // The map is not empty at this point, so get(0) on the next line always finds
                    // an element, and its period number stands for the whole list.
                    List<ExchangeRate> exchangeRateList = rateMap.values().stream().sorted(Comparator.comparing(ExchangeRate::getModifyTime)).collect(Collectors.toList());
                    try {
                        String url = ExchangeRateExportHelper.export(exchangeRateList,exchangeRateList.get(0).getPeriodNum(),false);
                        if(StringUtils.isNotEmpty(url)){
                            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
                            // Filters on the single focused plan id, so the set holds at most one
                            // number, which is joined into the log text.
                            Set<String> numbers = QueryServiceHelper.query("epml_exchangerateplan","number",
                                    new QFilter("id","in",IDUtils.toLong2(getPageCache().get(FOCUS_NODE_ID))).toArray()).stream().map(e->e.getString("number")).collect(Collectors.toSet());
                            OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(),
                                    OperationTypeEnum.EXPORT, new MultiLangEnumBridge("导出汇率方案%s成功。", "ExchangeRateListPlugin_7","epm-epml-formplugin",String.join(",",numbers)));
                        }
                    } catch (IOException ex) {
                        logger.error(ex);
                        getView().showTipNotification(ResManager.loadKDString("导出汇率数据失败。", "ExchangeRateListPlugin_8", "epm-epml-formplugin"));
                    }
                }finally {
                    this.getView().hideLoading();
                }
            }
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof NewEntry) {
            if (!checkSelectParam(true)) {
                args.setCancel(true);
                return;
            }
            if (IDUtils.toLong2(getPageCache().get(FOCUS_NODE_ID)) == 0L) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先选择汇率方案。", "ExchangeRateListPlugin_4", "epm-epml-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof NewEntry || args.getSource() instanceof DeleteEntry) {
            setDataChanged(true);
        }
    }

    /**
     * Runs only when the selection and every row are valid. Each row becomes a new
     * epml_exchangerate object stamped with the current user and one shared timestamp as both
     * creator and modifier. All stored rates for the period and plan are then deleted and the new
     * objects saved, so a save replaces the whole set, and saving an empty grid removes every
     * stored rate for that period and plan.
     */
    private void doSave() {
        if (checkSelectParam(true) && checkEntryData()) {
            long currUserId = RequestContext.get().getCurrUserId();
            // A single timestamp is used, so every row saved in one click gets the same createtime
            // and modifytime.
            Date now = TimeServiceHelper.now();
            List<DynamicObject> rates = new ArrayList<>(16);
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(key_entryentity);
            dynamicObjects.stream().forEach(row->{
                DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("epml_exchangerate");
                newData.set("scurrency",row.getString("scurrency"));
                newData.set("tcurrency",row.getString("tcurrency"));
                newData.set("periodend",row.getBigDecimal("periodend"));
                newData.set("average",row.getBigDecimal("average"));
                newData.set("userdefine",row.getBigDecimal("userdefine"));
                // Every row takes the period from the page header, not from the row.
                newData.set("period",this.getModel().getValue("period"));
                newData.set("precision",row.getLong("precision"));
                newData.set("modifier",currUserId);
                newData.set("modifytime",now);
                newData.set("creater",currUserId);
                newData.set("createtime",now);
                // The plan comes from the focused tree node, matching the filter the delete below
                // uses.
                newData.set("rateplan",IDUtils.toLong2(getPageCache().get(FOCUS_NODE_ID)));
                rates.add(newData);
            });
            //删除后保存
            TXUtils.required(tx->{
                DeleteServiceHelper.delete("epml_exchangerate",
                        new QFilter("period","=",IDUtils.toLong2(getModel().getValue("period_id")))
                                .and("rateplan","=",IDUtils.toLong2(getPageCache().get(FOCUS_NODE_ID))).toArray());
                if (!rates.isEmpty()) {
                    SaveServiceHelper.save(rates.toArray(new DynamicObject[0]));
                }
            });
            // Cleared before the message and the reload so that closing or refreshing no longer
            // asks about unsaved edits.
            setDataChanged(false);
            if(dynamicObjects.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("未填写任何汇率信息。", "ExchangeRateListPlugin_9", "epm-epml-formplugin"));
            }else{
                Set<String> numbers = QueryServiceHelper.query("epml_exchangerateplan","number",
                        new QFilter("id","in",IDUtils.toLong2(getPageCache().get(FOCUS_NODE_ID))).toArray()).stream()
                        .map(e->e.getString("number")).collect(Collectors.toSet());
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(),
                        OperationTypeEnum.SAVE, new MultiLangEnumBridge("保存汇率方案%s成功。", "ExchangeRateListPlugin_10","epm-epml-formplugin",String.join(",",numbers)));
                getView().showSuccessNotification(String.format(ResManager.loadKDString("保存汇率方案%s成功。", "ExchangeRateListPlugin_10","epm-epml-formplugin"),String.join(",",numbers)));
            }
            // Reloads from the database so that the grid shows the stored modifier and time of
            // each row.
            doRefresh(false);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getDataChanged()) {
            getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作?", "ExchangeRateListPlugin_3", "epm-epml-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
            //此处一定要阻止关闭，等待用户选择后
            e.setCancel(true);
        }
    }

    /**
     * Checks rows from top to bottom and stops at the first failure, showing its 1-based row
     * number. Both currencies must be set and differ, at least one of the three rates must be
     * non-zero, and each source-target pair may appear once. Pairs are direction-sensitive:
     * USD→CNY and CNY→USD give the keys "USD@CNY" and "CNY@USD" and are both allowed, but a second
     * USD→CNY is rejected.
     */
    private boolean checkEntryData(){
        DynamicObjectCollection collection = this.getModel().getEntryEntity(key_entryentity);
        Set<String> stcurrencySet = new HashSet<>(16);
        for(int i = 0 ;i<collection.size(); i++){
            DynamicObject row = collection.get(i);
            String scurrency = row.getString("scurrency");
            if(StringUtils.isEmpty(scurrency)){
                getView().showTipNotification(ResManager.loadKDString("第%s行原币不能为空。", "ExchangeRateListPlugin_11", "epm-epml-formplugin",i+1));
                return false;
            }
            String tcurrency = row.getString("tcurrency");
            if(StringUtils.isEmpty(tcurrency)){
                getView().showTipNotification(ResManager.loadKDString("第%s行目标币不能为空。", "ExchangeRateListPlugin_12", "epm-epml-formplugin",i+1));
                return false;
            }
            if(scurrency.equals(tcurrency)){
                getView().showTipNotification(ResManager.loadKDString("第%s行原币和目标币不能相同。", "ExchangeRateListPlugin_13", "epm-epml-formplugin",i+1));
                return false;
            }
            // A rate of zero counts as not entered, so a row holding only 0 fails this check.
            if(isEmptyBigDecimal( row.getBigDecimal("periodend"))&&isEmptyBigDecimal( row.getBigDecimal("average"))&& isEmptyBigDecimal( row.getBigDecimal("userdefine"))){
                getView().showTipNotification(ResManager.loadKDString("第%s行请输入至少一种汇率。", "ExchangeRateListPlugin_14", "epm-epml-formplugin",i+1));
                return false;
            }
            if(!stcurrencySet.add(String.join("@",scurrency,tcurrency))){
                getView().showTipNotification(ResManager.loadKDString("第%s行原币和目标币已存在。", "ExchangeRateListPlugin_15", "epm-epml-formplugin",i+1));
                return false;
            }
        }

        return true;
    }

    /**
     * Uses compareTo instead of equals so that 0 and 0.0000 both count as empty, whatever their
     * scale.
     */
    private boolean isEmptyBigDecimal(BigDecimal value){
        return value==null || value.compareTo(BigDecimal.ZERO)==0;
    }

    /**
     * Clears the tree and builds it again from the plans of the current period type, ordered by
     * sequence, under a hidden root. Without a given focus it uses the tree's current focus. It
     * then clicks the focus node, or the first child, and stores the node that actually ends up
     * focused in the cache.
     */
    private void refreshLeftTree(String focusNodeId) {
        this.getTreeView().deleteAllNodes();
        //设置焦点节点
        TreeView tv = this.getTreeView();
        if (focusNodeId == null) {
            //如果为空，则拿当前焦点作为刷新
            focusNodeId = tv.getTreeState().getFocusNodeId();
        }

        // 设置需要查询的字段
        DynamicTreeContext context = new DynamicTreeContext("epml_exchangerateplan");
        context.setSelectFields(String.join(",", "id", "number", "name", "parent"));
        context.setOrderby("sequence");
        context.setClickFirstChild(true);//默认点击第一个节点
        // The root stays hidden and can be neither selected by default nor clicked, so the focus
        // always lands on a plan node when one exists.
        context.addTreeBooleanProp(false, TreePropEnum.TREEVIEW_RootVisible);
        context.addTreeBooleanProp(false, TreePropEnum.DEFAULT_SELECT_ROOT);
        context.addTreeBooleanProp(false, TreePropEnum.TREENODE_CanSelectRoot);
        //传入上一次选择的焦点节点
        context.setFocusTreeId(focusNodeId);
        context.setShowTypeEnum(ShowTypeEnum.NUMNAME);
        //设置分类名称
        context.setRootName(ResManager.loadKDString("汇率方案", "ExchangeRateListPlugin_16", "epm-epml-formplugin"));
        // Only the plans of the selected period type appear, so changing the period type changes
        // the whole tree.
        context.setqFilters(new QFilter("periodtype","=",IDUtils.toLong2(getModel().getValue("periodtype_id"))).toArray());
        SimpleDynamicTreeBuilder<DynamicTreeContext> treeBuilder = new SimpleDynamicTreeBuilder<>(context);
        // 设置树的根节点--实际不会显示这个节点的
        treeBuilder.setRoot(new TreeNode("", "0", "root"));
        // 创建树形，关联组件
        treeBuilder.buildTree(tv);
        // Set just before nodeClick so that when treeNodeClick handles this click it loads the
        // grid without tips.
        getPageCache().put(INITLEFTTREE_FLAG, "true");
        treeBuilder.nodeClick();
        // Read after nodeClick because the focused node may differ from the requested one, for
        // example the first child when the old plan no longer exists.
        getPageCache().put(FOCUS_NODE_ID, tv.getTreeState().getFocusNodeId());
    }

    /**
     * 检查页面选择参数,是否符合查询条件
     */
    private boolean checkSelectParam(boolean showMsg) {
        // Checks the period type before the period and returns at the first gap, so at most one
        // tip is shown.
        if (this.getModel().getValue("periodtype") == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "ExchangeRateListPlugin_17", "epm-epml-formplugin"));
            }
            return false;
        }

        if (this.getModel().getValue("period") == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择期间。", "ExchangeRateListPlugin_18", "epm-epml-formplugin"));
            }
            return false;
        }
        return true;
    }
    @Override
    public boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        if("periodtype".equals(curNode.getControlKey())){
        }
        return IUserMemoryPlugin.super.beforeChangeUserMemoryKey(curNode, value, bean);
    }

    /**
     * When the remembered period is applied, the grid is reloaded without tips.
     */
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        if("periodtype".equals(curNode.getControlKey())){
        }else if("period".equals(curNode.getControlKey())){
            refreshEntryEntity(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IUserMemoryPlugin.super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("periodtype".equals(name)){
            //切换期间类型
            getPageCache().remove(FOCUS_NODE_ID);
            // Called before doRefresh so that any plan it creates appears in the rebuilt tree.
            ExchangeRateHelper.initDefaultExchangeRatePlan(IDUtils.toLong2(getModel().getValue("periodtype_id")));
            doRefresh(false);
        }else if("period".equals(name)){
            //切换期间
            refreshEntryEntity(false);
        }else if(entryfields.contains(name)){
            setDataChanged(true);
        }
    }

    protected TreeView getTreeView() {
        return (TreeView) this.getView().getControl("treeviewap");
    }

    protected EntryGrid getEntryGrid(){
        return (EntryGrid) this.getView().getControl(key_entryentity);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if ("catalog_add".equals(key)) {
            this.openExchangeRatePlanForm(null);
        } else if ("catalog_modify".equals(key)) {
            Long planId = IDUtils.toLong2(getPageCache().get(FOCUS_NODE_ID));
            // Editing needs a focused plan; the exception stops the click and shows the message.
            if (planId.longValue() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择汇率方案。", "ExchangeRateListPlugin_4", "epm-epml-formplugin"));
            }
            this.openExchangeRatePlanForm(planId);
        } else if ("catalog_delete".equals(key)) {
            this.deleteExchangeRatePlan();
        }else if ("scurrency".equals(key) || "tcurrency".equals(key)) {
            //打开新窗口
            ListShowParameter listShowParameter = DataModelPresetHelper.showRefValueF7(getView(), "bd_currency",
                    DataModelRefTypeEnum.Entityobject.name(), p -> {
                        p.getListFilterParameter().getQFilters().add(new QFilter("enable","=","1"));
                    });
            if (listShowParameter != null) {
                listShowParameter.setCloseCallBack(new CloseCallBack(this, key));
                // The current row is stored because the picker returns in a later request, when
                // the grid's current row may have moved.
                getPageCache().put("currencyRowIndex", String.valueOf(this.getModel().getEntryCurrentRowIndex(key_entryentity)));
                this.getView().showForm(listShowParameter);
            }
        }
    }

    /**
     * Runs every check before asking for confirmation: a plan must be focused, must still exist,
     * must not be the plan numbered "RatePreset", and must not be referenced by any
     * epml_checkscenario record. The delete itself runs in confirmCallBack under
     * "DELETE_RATEPLAN_BACK".
     */
    private void deleteExchangeRatePlan() {
        Long planId = IDUtils.toLong2(getPageCache().get(FOCUS_NODE_ID));
        if (planId.longValue() == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择汇率方案。", "ExchangeRateListPlugin_4", "epm-epml-formplugin"));
        }
        DynamicObject dyn = QueryServiceHelper.queryOne("epml_exchangerateplan","id,number,name", new QFilter("id", "=", planId).toArray());
        if(dyn==null){
            throw new KDBizException(ResManager.loadKDString("汇率方案已被删除，请先刷新后重试。", "ExchangeRateListPlugin_19", "epm-epml-formplugin"));
        }
        if("RatePreset".equals(dyn.getString("number"))){
            throw new KDBizException(ResManager.loadKDString("预置汇率方案不能删除。", "ExchangeRateListPlugin_20", "epm-epml-formplugin"));
        }
        if(QueryServiceHelper.exists("epml_checkscenario",new QFilter("rateplan","=",planId).toArray())){
            throw new KDBizException(ResManager.loadKDString("该汇率方案已被情景使用，不能删除。", "ExchangeRateListPlugin_21", "epm-epml-formplugin"));
        }
        this.getView().showConfirm(String.format(ResManager.loadKDString("删除选中的汇率方案后将无法恢复，确定要删除该方案吗？","ExchangeRateListPlugin_22", "epm-epml-formplugin")),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DELETE_RATEPLAN_BACK", this));
    }

    /**
     * A null id opens the plan form in add mode; any other id opens it in edit mode, once the plan
     * is confirmed to still exist. The period type goes along as a string custom parameter, and
     * the "refresh" close callback rebuilds the page.
     */
    private void openExchangeRatePlanForm(Long id) {
        Long periodTypeId = IDUtils.toLong2(getModel().getValue("periodtype_id"));
        if (periodTypeId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择期间类型。", "ExchangeRateListPlugin_2", "epm-epml-formplugin"));
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epml_exchangerateplan");
        showParameter.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
        if (id != null) {
            if (!QueryServiceHelper.exists("epml_exchangerateplan", id)) {
                throw new KDBizException(ResManager.loadKDString("当前方案已被删除，请先刷新数据后再操作。", "ExchangeRateListPlugin_23", "epm-epml-formplugin"));
            }
            showParameter.setPkId(id);
        }
        showParameter.setCustomParam("periodTypeId", periodTypeId.toString());
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Both the import form and the plan form close with "refresh", which rebuilds the tree and
        // grid.
        if ("refresh".equals(event.getActionId())) {
            doRefresh(false);
        }
        // A currency picker closes with the field key as its action id, so the chosen currency
        // number goes into that column of the row that was current when the picker opened. setValue fires
        // propertyChanged, which marks the page as edited.
        if (("scurrency".equals(event.getActionId()) || "tcurrency".equals(event.getActionId())) && (event.getReturnData() != null) && (event.getReturnData() instanceof ListSelectedRowCollection)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
            if (!selectedRows.isEmpty()) {
                Control control = this.getControl("entryentity");
                EntryGrid entryentity = (EntryGrid) control;
                String rowIndex = getPageCache().get("currencyRowIndex");
                // A missing index becomes -1 and fails the range check, as does an index beyond
                // the current row count after rows have been deleted, so no row is written in
                // either case.
                int selRowIndex = rowIndex == null ? -1 : Integer.parseInt(rowIndex);
                if (selRowIndex >= 0 && selRowIndex < this.getModel().getEntryRowCount(key_entryentity)) {
                    this.getModel().setValue(event.getActionId(), selectedRows.get(0).getNumber(), selRowIndex);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("DELETE_RATEPLAN_BACK".equals(event.getCallBackId()) && (MessageBoxResult.Yes == event.getResult())) {
            // The plan number is read before the delete, because the record is gone afterwards and
            // the log needs the number.
            Set<String> numbers = QueryServiceHelper.query("epml_exchangerateplan","number",
                    new QFilter("id","in",IDUtils.toLong2(getPageCache().get(FOCUS_NODE_ID))).toArray()).stream().map(e->e.getString("number")).collect(Collectors.toSet());
            DeleteServiceHelper.delete("epml_exchangerateplan",new QFilter[]{new QFilter("id", "in", IDUtils.toLong2(getPageCache().get(FOCUS_NODE_ID)))});
            OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(),
                    OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(String.join(",",numbers)),"");
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExchangeRateListPlugin_24", "epm-epml-formplugin"));
            setDataChanged(false);
            doRefresh(false);
        }else if("exitTip".equals(callBackId)&&event.getResult() == MessageBoxResult.Yes){
            setDataChanged(false);
            this.getView().close();
        }else if("refreshTip".equals(callBackId)&&event.getResult() == MessageBoxResult.Yes){
            setDataChanged(false);
            doRefresh(true);
        }else if("treeNodeClickTip".equals(callBackId)) {
            if(event.getResult() == MessageBoxResult.Yes){
                setDataChanged(false);
                String nodeId = getPageCache().get("treeNodeClickId");
                if(StringUtils.isNotEmpty(nodeId)){
                    getPageCache().put(FOCUS_NODE_ID,nodeId);
                    this.refreshEntryEntity(true);
                }
            }else{
                //不进入下节点时，需要选中原焦点
                String lastNodeId=getPageCache().get(FOCUS_NODE_ID);
                TreeNode rootNode = AbstractTreeBuilder.getRootWithCache((TreeView)this.getTreeView());
                if(rootNode != null){
                    TreeNode lastTreeNode = rootNode.getTreeNode(lastNodeId);
                    if(lastTreeNode == null){
                        lastTreeNode = rootNode;
                    }
                    getTreeView().focusNode(lastTreeNode);
                }
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        boolean isInitLeftTree = getPageCache().get(INITLEFTTREE_FLAG) != null;
        getPageCache().remove(INITLEFTTREE_FLAG);
        getPageCache().put("treeNodeClickId",evt.getNodeId()==null?"0":evt.getNodeId().toString());
        if(this.getDataChanged()){
            this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作?","ExchangeRateListPlugin_3", "epm-epml-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("treeNodeClickTip", this));
        }else{
            getPageCache().put(FOCUS_NODE_ID,evt.getNodeId()==null?"0":evt.getNodeId().toString());
            this.refreshEntryEntity(!isInitLeftTree);
        }
    }

    /**
     * The flag lives in the page cache so that it survives between requests. It is set to "1" when
     * data has changed and to null otherwise, and getDataChanged treats any non-null value as
     * unsaved.
     */
    private void setDataChanged(boolean flag) {
        getPageCache().put("dataChange", flag?"1":null);
    }

    private boolean getDataChanged() {
        return getPageCache().get("dataChange") != null;
    }

}
