/*
 * Drives a period open/close settings page where four cascading selectors (period type, outline,
 * period, account org) decide what the tree grid shows. Changing an upstream selector clears the
 * ones below it and empties the grid. Once a period and an org are both chosen, the grid is
 * rebuilt from that org and its descendants, and each row carries the period's setting status or a
 * not-opened default. Child rows are fetched only when a node is expanded. Open and close need
 * selected rows, may pass through a range dialog whose answer comes back in closedCallBack, and
 * end with a refresh that reloads the grid.
 */
package kd.epm.epdm.formplugin.period;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.business.period.PeriodHelper;
import kd.epm.epdm.business.period.PeriodSettingHelper;
import kd.epm.epdm.common.enums.OperationTypeEnum;
import kd.epm.epdm.common.enums.PeriodDatastatusEnum;
import kd.epm.epdm.common.util.TreeEntryEntityUtil;

/**
 * Listens for tree node expansion and hyperlink clicks on the grid, and for F7 selection on the
 * four selectors.
 */
public class PeriodSettingFormPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener, HyperLinkClickListener {
    private static final Log log =  LogFactory.getLog(PeriodSettingFormPlugin.class);
    private static final String REFRESH = "refresh";
    private static final String NEW = "new";

    private static final String OPEN_PERIOD = "open_period";
    private static final String CLOSE_PERIOD = "close_period";
    private static final String CLEAN_RECORD = "clean_record";
    /**
     * Prefix shared by all four selector keys; propertyChanged uses it to ignore every other
     * field.
     */
    private static final String f7Pre = "f7_";
    private static final String f7_periodtype = "f7_periodtype";
    private static final String f7_periodoutline = "f7_periodoutline";
    private static final String f7_period = "f7_period";
    private static final String f7_accountorg = "f7_accountorg";
    /**
     * Key of both the tree grid control and its entry entity in the model; row reads, inserts and
     * deletes all go through it.
     */
    private static final String TREE_ENTITY = "treeentryentity";
    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //F7控件选择的事件
        this.addF7SelectListener(this,  new String[]{f7_periodtype,f7_periodoutline,f7_period,f7_accountorg});
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTITY);
        // The control may not be present on the view, so the grid listeners are attached only when
        // it is found.
        if (null !=treeEntry){
            treeEntry.addCellClickListener(this);
            treeEntry.addHyperClickListener(this);
            treeEntry.addTreeNodeQueryListener(this);
        }


    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey){
            case OPEN_PERIOD:
            case CLOSE_PERIOD:
                // The selection is checked before the operation runs, and cancelling stops it, so
                // setttingConfirm never works on an empty selection.
                int[] selectRows = this.getTreeEntryGrid().getSelectRows();
                if (selectRows.length==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "PeriodSettingFormPlugin_1", "epm-epml-formplugin", new Object[0]));
                    args.setCancel(true);

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey){
            case REFRESH:
                this.loadEntry();
                break;
            case OPEN_PERIOD:
            case CLOSE_PERIOD:
                // Either applies the setting at once or first asks for a range, depending on
                // whether non-leaf rows are selected.
                this.setttingConfirm(operateKey);
                break;
            case CLEAN_RECORD:
                // The operate key is passed along so that closedCallBack can route the returned
                // org collection to cleanRecordCallBack.
                FormOpener.showForm( this,"epml_periodsettingclean",null,null,operateKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId){
            case OPEN_PERIOD:
            case CLOSE_PERIOD:
                // The range code comes from the confirm dialog and is null when that dialog closes
                // without OK, in which case nothing is applied. The selection is read again at
                // this point, not taken from the moment the dialog opened.
                Integer orgRange = (Integer)evt.getReturnData();
                if (orgRange==null) { return; }
                this.settting(actionId,orgRange,this.getTreeEntryGrid().getSelectRows());
                break;
            case CLEAN_RECORD:
                this.cleanRecordCallBack( evt.getReturnData());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Each lookup needs the selector above it: an outline needs a type, a period needs an
        // outline, and an org needs a period. If that selection is missing, a tip is shown and the
        // lookup is cancelled. The period type lookup has no case, so it is never filtered.
        String f7key = evt.getProperty().getName();
        DynamicObject periodtypeDyn = (DynamicObject)this.getModel().getValue(f7_periodtype);
        DynamicObject periodoutlineDyn = (DynamicObject)this.getModel().getValue(f7_periodoutline);
        DynamicObject periodDyn = (DynamicObject)this.getModel().getValue(f7_period);
        switch (f7key){
            case f7_periodoutline:
                if (null==periodtypeDyn){
                    this.getView().showTipNotification(ResManager.loadKDString("未指定期间类型。", "PeriodSettingFormPlugin_2", "epm-epml-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Limits outlines to the chosen type's group. The tree filter below narrows the
                // list's left-hand tree to that same type node.
                evt.getCustomQFilters().add(new QFilter("group","=",periodtypeDyn.getPkValue()));
                evt.getCustomQFilters().add(AccountOrgHelper.get().getEnableFilter());
                ((ListShowParameter)evt.getFormShowParameter()).getTreeFilterParameter().getQFilters().add(new QFilter("id", "=", periodtypeDyn.getPkValue()));
                break;
            case f7_period:
                if (null==periodoutlineDyn){
                    this.getView().showTipNotification(ResManager.loadKDString("未指定会计年度。", "PeriodSettingFormPlugin_3", "epm-epml-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                evt.getCustomQFilters().add(new QFilter("periodoutline","=",periodoutlineDyn.getPkValue()));
                break;
            case f7_accountorg:
                if (null==periodDyn){
                    this.getView().showTipNotification(ResManager.loadKDString("未指定会计期间。", "PeriodSettingFormPlugin_4", "epm-epml-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // An org can be picked once a period is chosen; only the enable filter restricts
                // the list.
                evt.getCustomQFilters().add(AccountOrgHelper.get().getEnableFilter());
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName= e.getProperty().getName();
        // Only the first change in the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        if (propName.startsWith(f7Pre)){
            switch (propName){
                case f7_periodtype:
                    // Outline and period depend on the type, so they are reset and the stale grid
                    // is emptied.
                    setValue(f7_periodoutline,null);
                    setValue(f7_period,null);
                    this.cleanEntry();
                    break;
                case f7_periodoutline:
                    setValue(f7_period,null);
                    this.cleanEntry();
                    break;
                case f7_period:
                case f7_accountorg:
                    // Clearing the period or the org empties the grid. Setting either one reloads
                    // it, and loadEntry itself leaves the grid empty unless all four selectors are
                    // filled.
                    if (null == changeData.getNewValue()) { this.cleanEntry(); break; }
                    this.loadEntry();
                    break;
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("datastatus".equals(fieldName) ) {
            List<QFilter> qFilters = new ArrayList<>(1);
            // The row's id holds the org id, because queryAccountorgTreeEntry copies the org id
            // into it.
            qFilters.add(new QFilter("accountorg", "=", this.getModel().getEntryRowEntity(TREE_ENTITY,hyperLinkClickEvent.getRowIndex()).get("id")));
            qFilters.add(new QFilter("period", "=", this.getPeriodId() ));
            // Opens the log list at 55% by 70% with filters for that org and the current period (0
            // when no period is selected).
            ListShowParameter formShowParameter = FormOpener.buildBaseList(this, "epml_periodsettinglog",null,"55%","70%",qFilters,fieldName);
            formShowParameter.setCaption(ResManager.loadKDString("期间操作历史查看", "PeriodSettingFormPlugin_5", "epm-epml-formplugin", new Object[0]));
            formShowParameter.setShowTitle(true);
            (this.getView()).showForm(formShowParameter);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {

        // Ignores a row key outside the entry. For example, with 3 rows, row key 3 fails 3 < 4 and
        // the method returns.
        if( this.getModel().getEntryEntity(TREE_ENTITY).size() < evt.getRowKey()+1 ){
            return;
        }
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTITY);
        int[] re = addChildRows(evt.getRowKey(),this.getPeriodId());
        // A null result from the insert is taken to mean the node has no children for this period,
        // so a tip is shown and the node is collapsed again.
        if (re == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前期间下，没有有效的下级组织节点。", "PeriodSettingFormPlugin_6", "epm-epml-formplugin", new Object[0]));
            treeEntry.collapse( evt.getRowKey());
            return;
        }
        IClientViewProxy po = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // Collapses the newly inserted child rows on the client so they appear unexpanded, then
        // re-selects the expanded row.
        po.invokeControlMethod(TREE_ENTITY, "collapseAllNode", new Object[]{ re });
        treeEntry.selectRows(evt.getRowKey());
    }



    private Long getPeriodId(){
        DynamicObject periodDyn = (DynamicObject)this.getModel().getValue(f7_period);
        // Yields 0 when no period is selected rather than null.
        return null!=periodDyn? (Long) periodDyn.getPkValue():0L;
    }
    private Long getAccountorgId(){
        DynamicObject accountorgDyn = (DynamicObject)this.getModel().getValue(f7_accountorg);
        return null!= accountorgDyn? (Long) accountorgDyn.getPkValue(): 0L;
    }

    private TreeEntryGrid getTreeEntryGrid(){
        return this.getView().getControl(TREE_ENTITY);
    }

    private void cleanEntry(){
        this.getModel().deleteEntryData(TREE_ENTITY);
    }
    private void loadEntry(){
        DynamicObject periodtypeDyn = (DynamicObject)this.getModel().getValue(f7_periodtype);
        DynamicObject periodoutlineDyn = (DynamicObject)this.getModel().getValue(f7_periodoutline);
        DynamicObject periodDyn = (DynamicObject)this.getModel().getValue(f7_period);
        DynamicObject accountorgDyn = (DynamicObject)this.getModel().getValue(f7_accountorg);
        // The grid is always cleared first, so any missing selector or an empty org tree leaves it
        // empty.
        this.getModel().deleteEntryData(TREE_ENTITY);
        if (periodtypeDyn == null || periodoutlineDyn ==null || periodDyn==null || accountorgDyn==null ){
            return ;
        }

        DynamicObjectCollection orgTree = this.queryAccountorgTreeEntry((Long)periodDyn.getPkValue(),(Long)accountorgDyn.getPkValue(),true);

        if (CollectionUtils.isEmpty(orgTree)) {
            return;
        }
        // The level of the first returned row is handed to createTreeEntryFp as the root level of
        // the tree.
        int parentLevel = orgTree.get(0).getInt("level");
        int[] re = TreeEntryEntityUtil.createTreeEntryFp(this.getView(),orgTree,TreeEntryEntityUtil.getTreeEntryProperties(this.getModel()),String.valueOf(parentLevel),false);
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTITY);

        // Turns off default expansion, collapses the created rows, selects the first row and
        // pushes the grid to the client.
        treeEntry.setCollapse(false);
        treeEntry.collapse(re);
        treeEntry.selectRows(0);
        this.getView().updateView(TREE_ENTITY);

    }

    /**
     * Builds rows of the grid's own entry type. Org fields come from the org tree, and the
     * period's setting fields come from a map keyed by org id. The result is an empty collection
     * when either id is judged null by IDUtils. isContainSelf decides whether the start org itself
     * is included.
     */
    private DynamicObjectCollection queryAccountorgTreeEntry(Long periodId, Long orgId, boolean isContainSelf){
        DynamicObjectCollection result = new DynamicObjectCollection();
        if(IDUtils.isNull(periodId) || IDUtils.isNull(orgId)){
            return result;
        }
        DynamicObjectCollection orgTree =  AccountOrgHelper.get().queryChildren(Lists.newArrayList(orgId),isContainSelf);
        List<Long> orgIds = orgTree.stream().map(e->e.getLong("id")).collect(Collectors.toList());
        Map<Long, DynamicObject> orgSettingMap = PeriodHelper.get().querySettingMap(periodId,orgIds);
        // 填充属性
        DynamicObjectType entityType =(DynamicObjectType)this.getModel().getDataEntityType().getAllEntities().get(TREE_ENTITY);
        for (DynamicObject org : orgTree) {
            DynamicObject rowObj = new DynamicObject(entityType);
            Long orgpkid= org.getLong("id");
            rowObj.set("id", orgpkid);
            rowObj.set("number",org.getString("number"));
            rowObj.set("name",org.getString("name"));
            rowObj.set("level", org.get("level"));
            rowObj.set("isleaf", org.get("isleaf") );

            // Orgs with no setting record for this period get the NOOPEN status and leave
            // modifier, modifytime and settingid unset.
            DynamicObject setting = orgSettingMap.get(orgpkid);
            PeriodDatastatusEnum  datastatus ;
            if( null !=setting){
                rowObj.set("modifier", setting.get("modifier.name"));
                rowObj.set("modifytime", setting.get("modifytime"));
                rowObj.set("settingid", setting.get("id"));
                datastatus = PeriodDatastatusEnum.get(setting.getString("datastatus"));
            }else {
                datastatus = PeriodDatastatusEnum.NOOPEN;
            }
            rowObj.set("datastatus", datastatus.getName());
            result.add(rowObj);
        }
        return result;
    }

    /**
     * Returns an empty array when the row does not exist. It also returns an empty array when the
     * next row already has this row's id as its pid and a non-empty number, which means the
     * children were loaded on an earlier expansion and must not be inserted twice.
     */
    private int[] addChildRows(int rowKey, Long periodId ){
        DynamicObject obj = this.getModel().getEntryRowEntity(TREE_ENTITY, rowKey);
        if (obj == null) {
            return new int[0];
        }
        long pid = (Long) obj.get("id");
        try {
            DynamicObject next = this.getModel().getEntryRowEntity(TREE_ENTITY, rowKey+1);
            if(next != null && next.getLong("pid") == pid && StringUtils.isNotEmpty(next.getString("number"))){
                return new int[0];
            }
        }catch (Exception t){
            log.error(String.format("PeriodSettingPlugin - addChildRows:%n%s", ThrowableHelper.toString(t)));
        }
        // Queries only the descendants (false excludes the node itself) and inserts them below
        // rowKey under this node's id.
        DynamicObjectCollection orgChildren = queryAccountorgTreeEntry(periodId ,pid, false);
        return TreeEntryEntityUtil.insertTreeEntry(this.getView(), orgChildren, TreeEntryEntityUtil.getTreeEntryProperties(this.getModel()), rowKey, pid,false);
    }

    private void setttingConfirm(String operateKey){
        int[] selectRows = this.getTreeEntryGrid().getSelectRows();
        boolean existUnitOrg= false;
        // Any non-leaf row among the selection means the operation could also reach child orgs, so
        // the range has to be confirmed.
        for (int i : selectRows) {
            if (!(Boolean)this.getModel().getEntryRowEntity(TREE_ENTITY, i).get("isleaf")){
                existUnitOrg= true;
                break;
            }
        }
        if (existUnitOrg){
            FormShowParameter param = new FormShowParameter();
            param.setFormId("epml_rangeconfirm");
            param.setCaption(ResManager.loadKDString("操作确认", "PeriodSettingFormPlugin_7", "epm-epml-formplugin", new Object[0]));
            // The callback is keyed by the operate key, which closedCallBack reads back as the
            // action id to tell open from close.
            param.setCloseCallBack(new CloseCallBack(this, operateKey));
            param.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(param);
        }else {
            // Selections made only of leaf rows skip the dialog and use the ONLY range code.
            this.settting(operateKey, PeriodSettingHelper.SettingRange.ONLY.getCode(),selectRows);
        }
    }

    private void settting(String operateKey, int range, int[] selectRows){

        // Only OPEN_PERIOD opens a period; CLOSE_PERIOD, the other caller, closes it.
        boolean open = Objects.equals(OPEN_PERIOD,operateKey);
        List<Long> orgIds =new ArrayList<>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            // Collects the org id of each selected row, in selection order.
            orgIds.add(this.getModel().getEntryRowEntity(TREE_ENTITY, selectRows[i]).getLong("id"));
        }
        DynamicObject periodoutlineDyn = (DynamicObject)this.getModel().getValue(f7_periodoutline);
        DynamicObject periodtypeDyn = (DynamicObject)this.getModel().getValue(f7_periodtype);
        PeriodSettingHelper.get().doSetting(open,range,orgIds,this.getPeriodId(),(Long)periodoutlineDyn.getPkValue(),(Long)periodtypeDyn.getPkValue());

        // Runs refresh so afterDoOperation calls loadEntry and the grid shows the new statuses.
        this.getView().invokeOperation(REFRESH);

    }

    protected void cleanRecordCallBack(Object returnData){
        // Any other return value, such as null when the form closes without data, is ignored.
        if(returnData instanceof MulBasedataDynamicObjectCollection){
            MulBasedataDynamicObjectCollection list =(MulBasedataDynamicObjectCollection)returnData;
            // Ids come from fbasedataid_id for every row. Numbers are taken only from rows whose
            // fbasedataid object is present, and they feed the operation log description.
            List<Long> orgIds = list.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            List<String> orgNumbers = list.stream().filter(e -> e.get("fbasedataid")!=null).map(e -> e.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
            PeriodSettingHelper.get().cleanRecord(orgIds);
            OperationLogUtil.writeLog(getBizAppId(), getBizEntityNumber(), OperationTypeEnum.CLEAN_RECORD, getOpDescriotionByNumber(orgNumbers), 0L);

            this.getView().showSuccessNotification(ResManager.loadKDString("清除记录成功。", "PeriodSettingFormPlugin_8", "epm-epml-formplugin", new Object[0]));
            this.getView().invokeOperation(REFRESH);

        }
    }

}
