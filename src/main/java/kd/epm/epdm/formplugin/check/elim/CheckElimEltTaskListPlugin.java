/*
 * Lists elimination ETL task records scoped by the selected check scenario and an optional org
 * structure plan. setFilter narrows rows to the scene and, if set, the plan; changes to either
 * field, through property change or user memory, refresh the list so the filter re-runs. Add opens
 * the modal base-info form with the scenario and plan. Its close callback receives "pkid", opens
 * the underlying ETL task in a new tab and refreshes. Delete removes the linked "epdm_etl_task"
 * records as well as the selected rows, and the number hyperlink opens the linked task after a
 * permission check.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.check.model.scene.SceneF7ParamContext;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

public class CheckElimEltTaskListPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener {

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getBillList();
        // Listeners are attached in initialize so the hyperlink handler and the scenario filter
        // apply from the first list load.
        billList.addHyperClickListener(this::hyperLinkClick);
        billList.addSetFilterListener(this::setFilter);
    }

    public String getModelSign() {
        return "checkscenario";
    }

    @Override
    public UserMemoryBean initUserMemoryBean(){
        UserMemoryBean bean = super.initUserMemoryBean();
        // Only the org structure plan is remembered per user as an F7 field.
        bean.getProp().setF7Fields(Collections.singletonList("orgstructplan"));
        return bean;
    }

    protected F7ParamContext getModelF7Param() {
        return new SceneF7ParamContext();
    }

    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object oldKey, UserMemoryBean ubean) {
        // Both keys trigger the same refresh, which re-runs setFilter with the newly remembered
        // value.
        if ("checkscenario".equals(curNode.getControlKey())){
            itemClickRefresh();
        }else if ("orgstructplan".equals(curNode.getControlKey())){
            itemClickRefresh();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The initial refresh applies the filter to whatever scenario and plan the model starts
        // with.
        itemClickRefresh();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        // beforeF7Select only delegates to super, so these F7 fields keep their default selection
        // behaviour.
        EpbsControlUtils.addF7SelectListener(this.getView(),this, "checkscenario","orgstructplan");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if ("number".equals(hyperLinkClickEvent.getFieldName())){
            // The update permission guards opening the task, which is opened in edit mode.
            checkOperationPerm("btn_update");
            Object focusRowPkId =this.getBillList().getCurrentSelectedRowInfo().getPrimaryKeyValue();
            openETLTaskForm(focusRowPkId);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
       // Every field change refreshes the list, not only scenario or plan changes.
       itemClickRefresh();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_add".equals(evt.getItemKey())) {
            itemClickAdd();
        } else if ("btn_del".equals(evt.getItemKey())) {
            itemClickDel();
        } else if ("btn_refresh".equals(evt.getItemKey())) {
            itemClickRefresh();
        }
    }
    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        Pair<Long, String> checkScenario = getScenario();
        if (checkScenario == null){
            // no scenario selected: show an empty list
            e.getQFilters().add(new QFilter("1","=",0));
        }else {
            e.getQFilters().add(new QFilter("scene","=",checkScenario.p1));
            // Without a plan, every plan in the scene is listed.
            long orgStructPlanId = IDUtils.toLong2(getModel().getValue("orgstructplan_id"));
            if(IDUtils.isNotNull(orgStructPlanId)){
                e.getQFilters().add(new QFilter("orgstructplan","=",orgStructPlanId));
            }
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
    }
    private void itemClickRefresh(){
        this.getBillList().refresh();
    }

    private void itemClickDel() {
        BillList billList = getBillList();
        // Primary keys are collected into a set, so repeated selections collapse.
        Set<Object> pkSet = billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        // An empty selection is reported as a business exception rather than silently ignored.
        if(CollectionUtil.isEmpty(pkSet)){
            throw new KDBizException(ResManager.loadKDString("请至少选中一行进行操作。","CheckElimEltTaskListPlugin_1", "epm-epml-formplugin",new Object[0]));
        }
        // The linked ETL task ids are read before the elimination rows are deleted, because those
        // rows hold the only link to them.
        Set<Long> etltask = QueryServiceHelper.query("epml_elimetltask", "etltask", new QFBuilder("id", "in", pkSet).toArray(), null, -1).stream().map(p -> p.getLong("etltask")).collect(Collectors.toSet());
        DeleteServiceHelper.delete("epdm_etl_task", new QFBuilder("id", "in", etltask).toArray());
        DeleteServiceHelper.delete("epml_elimetltask", new QFBuilder("id", "in", pkSet).toArray());
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。","CheckElimEltTaskListPlugin_2", "epm-epml-formplugin",new Object[0]));
        itemClickRefresh();
    }
    private void itemClickAdd() {
        Pair<Long, String> checkScenario = getScenario();
        if (checkScenario == null){
            getView().showTipNotification(ResManager.loadKDString("请先选择情景。","CheckElimEltTaskListPlugin_3","epm-epml-formplugin",new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("scenarioId",getScenario().p1);
        // The plan id is passed through IDUtils.toLong2, and the base-info form copies it into its
        // own "orgstructplan" field.
        formShowParameter.setCustomParam("orgstructplan",IDUtils.toLong2(getModel().getValue("orgstructplan_id")));
        formShowParameter.setFormId("epml_etltaskbaseinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "btn_add" is what closedCallBack matches on.
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"btn_add"));
        getView().showForm(formShowParameter);
    }
    private void openETLTaskForm(Object focusRowPkId) {
        DynamicObject queryObj = QueryServiceHelper.queryOne("epml_elimetltask", "etltask", new QFBuilder("id", "=", focusRowPkId).toArray());
        // No row is found when the record was deleted after the list was loaded.
        if (queryObj == null) {
            throw new KDBizException(ResManager.loadKDString("数据不存在或已删除，请刷新后重试。","CheckElimEltTaskListPlugin_4","epm-epml-formplugin",new Object[0]));
        }
        Long etlTaskId = queryObj.getLong("etltask");
        // A row whose etltask link is empty cannot be opened.
        if (IDUtils.isNull(etlTaskId)){
            throw new KDBizException(ResManager.loadKDString("关联采集任务不存在或已删除，请刷新后重试。","CheckElimEltTaskListPlugin_5", "epm-epml-formplugin",new Object[0]));
        }
        BaseShowParameter formShowParameter = new BaseShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter,getView(),getBizAppId());
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setFormId("epdm_etl_task");
        formShowParameter.setPkId(etlTaskId);
        // The page id combines the list page id and the task id, e.g. list page "p1" and task 123
        // give "p1123", so each task gets one page per list page.
        formShowParameter.setPageId(getView().getPageId() + etlTaskId);
        formShowParameter.setCustomParam("id", etlTaskId);
        formShowParameter.setCustomParam("actType", "edit");
        formShowParameter.setHasRight(true);
        EPDMETLTaskHelper.upgradeVcId(etlTaskId);
        getView().showForm(formShowParameter);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        // The base-info form returns data only after a successful save, so a cancelled dialog
        // gives null and nothing opens.
        if ("btn_add".equals(key)&&backData!=null){
            Map map = (Map) backData;
            openETLTaskForm(map.get("pkid"));
            itemClickRefresh();
        }
    }

    /**
     * Returns the scenario's id and number, or null when none is selected; callers treat null as
     * "no scenario".
     */
    protected Pair<Long,String> getScenario(){
        DynamicObject scenario = (DynamicObject) getModel().getValue("checkscenario");
        if (scenario!=null){
            return Pair.onePair(scenario.getLong("id"), scenario.getString("number"));
        }
        return null;
    }
}
