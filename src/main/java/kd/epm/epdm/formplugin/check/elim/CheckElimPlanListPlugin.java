/*
 * Lists elimination plans beside a catalog tree, with both driven by the scenario held in the
 * model field "checkscenario". That scenario filters the tree's catalogs and the list's rows, the
 * latter through a data permission filter. It is also passed on to the add, catalog and
 * distribution forms. When the scenario changes, its root node is initialized and then both the
 * tree and the list are refreshed. Toolbar handlers add a plan under the focused catalog, delete
 * unlocked plans, open the distribution page and refresh.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.business.utils.PlatUtil;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.check.model.scene.SceneF7ParamContext;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.dataperm.EpmlBizDataPermHelper;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.formplugin.AbstractTreeBillPlugin;

/**
 * 抵销方案列表插件
 * epml_elinplan
 */
public class CheckElimPlanListPlugin extends AbstractTreeBillPlugin {


    @Override
    public UserMemoryBean initUserMemoryBean() {
        // The memory bean is built for the "checkscenario" sign, with a supplier that creates a
        // scene F7 parameter context when called.
        return UserQuerySelectHelper.get(getView(),getModelSign(),() ->getModelF7Param());
    }

    public String getModelSign() {
        return "checkscenario";
    }
    protected F7ParamContext getModelF7Param() {
        return new SceneF7ParamContext();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("checkscenario".equals(key)) {
            if (getScenario() != null) {
                // The new scenario's root node is initialized before the refresh, so the tree is
                // loaded after initialization.
                CheckElimServiceHelper.initRootNode(getScenario().p1);
            }
            this.rerfresh();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getScenario() != null) {
            CheckElimServiceHelper.initRootNode(getScenario().p1);
        }
        // Diff types are initialized on every new data event, whether or not a scenario is set.
        CheckRecordHelper.initDiffType();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
       super.itemClick(evt);
       if ("btn_delete".equals(evt.getItemKey())) {
            itemClick_delete();
        }else if("btn_refresh".equals(evt.getItemKey())) {
            rerfresh();
        }else if("btn_distribution".equals(evt.getItemKey())) {
            openDistribePage();
        }else if ("btn_add".equals(evt.getItemKey())){
            openElimTmplEditForm();
        }

    }

    /**
     * 新增按钮打开编辑页面，带入左树选中的分类
     */
    private void openElimTmplEditForm(){
        // The focused tree node's item2 is read as the catalog id; a value of 0 is treated as no
        // catalog chosen.
        Long catalogId = IDUtils.toLong2(this.getFocusNode().item2);
        if (catalogId == 0){
            throw new KDBizException(ResManager.loadKDString("请先选择左树方案分类。","CheckElimPlanListPlugin_1", "epm-epml-formplugin", new Object[0]));
        }
        if (getScenario() == null){
            throw new KDBizException(ResManager.loadKDString("请选择情景。","CheckElimPlanListPlugin_2", "epm-epml-formplugin", new Object[0]));
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("epml_elinplan");//抵销方案
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The edit form is opened in add-new mode with catalogId and checkscenario params. The
        // edit plugin's afterBindData copies these into the new record.
        showParameter.setCloseCallBack(new CloseCallBack(this,"refresh_back"));
        showParameter.setCustomParam("catalogId",catalogId);
        showParameter.setCustomParam("checkscenario",getScenario().p1);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter,getView(),this.getBizAppId());
        getView().showForm(showParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("number".equals(args.getFieldName())) {
            // Opening a plan through its number link first needs the same permission as the update
            // button.
            checkOperationPerm("btn_update");
        }
        super.billListHyperLinkClick(args);
    }



    private void openDistribePage(){
        if(getScenario() == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景。","CheckElimPlanListPlugin_2", "epm-epml-formplugin", new Object[0]));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // The page id is built from this list's page id plus a fixed suffix, so each list page
        // opens its distribution page under one id.
        formShowParameter.setPageId(this.getView().getPageId() + "_distribution");
        formShowParameter.setCustomParam("checkscenario", getScenario().p1);
        List<Long> selectedIds = this.getSelectedIds();
        // Selected plan ids are passed only when some are selected; otherwise the page gets only
        // the scenario.
        if ( selectedIds!= null && !selectedIds.isEmpty()) {
            formShowParameter.setCustomParam("selectedIds",selectedIds);
        }
        formShowParameter.setFormId("epml_elimassign_page");
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter,getView(),this.getBizAppId());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if(getScenario() == null) {
            // Without a scenario, "1 = 2" keeps the list empty.
            e.addCustomQFilter(new QFilter("1", "=", 2));
        }else{
            e.addCustomQFilter(EpmlBizDataPermHelper.getQfitler2Manager(getScenario().p1,"epml_elinplan").qFilter());
        }
    }

    private void rerfresh() {
        // The tree is refreshed first and then the bill list.
        this.refresh(null);
        this.getBillList().refresh();
    }

    public void itemClick_delete() {
        // Collecting into a set drops duplicate primary keys before the delete and the follow-up
        // query.
        Set<Object> pkSet = this.getBillList().getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (CollectionUtil.isEmpty(pkSet)) {
            throw new KDBizException(ResManager.loadKDString("请至少选中一行进行操作。","CheckElimPlanListPlugin_3", "epm-epml-formplugin", new Object[0]));
        }

        // 状态为 B 的方案不删除
        PlatUtil.executeWithTX(tx -> {
            QFBuilder deleteQFBuilder = new QFBuilder("id", "in", pkSet);
            deleteQFBuilder.add("billstatus", "!=", "B");
            DeleteServiceHelper.delete("epml_elinplan", deleteQFBuilder.toArray());
        });
        QFBuilder qfBuilder = new QFBuilder("id", "in", pkSet);
        // Re-querying the same ids finds plans that still exist after the delete. Each is reported
        // as "number:name", e.g. selecting three plans where one has status "B" lists only that
        // one. The set is formatted into the message with its toString, in brackets.
        Set<String> errorPlanSet = QueryServiceHelper.query("epml_elinplan", "number,name", qfBuilder.toArray()).stream().map(plan -> plan.getString("number") + ":" + plan.getString("name")).collect(Collectors.toSet());
        if (CollectionUtil.isEmpty(errorPlanSet)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功。","CheckElimPlanListPlugin_4", "epm-epml-formplugin", new Object[0])
            );
        } else {
            this.getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("以下抵销方案%s已启用，无法删除。","CheckElimPlanListPlugin_5", "epm-epml-formplugin", new Object[0]), errorPlanSet
                    )
            );
        }
        // The view is refreshed whether or not some plans were kept.
        this.rerfresh();
    }


    public Pair<Long, String> getScenario() {
        DynamicObject checkscenario = (DynamicObject) this.getModel().getValue("checkscenario");
        if (checkscenario != null) {
            return Pair.onePair(checkscenario.getLong("id"), checkscenario.getString("number"));
        } else {
            return null;
        }
    }


    @Override
    protected void setTreeContext(DynamicTreeContext context) {
        super.setTreeContext(context);
        // Catalog nodes are ordered by "sequence", and the root is labelled "全部".
        context.setOrderby("sequence");
        context.setRootName(ResManager.loadKDString("全部","CheckElimPlanListPlugin_6", "epm-epml-formplugin", new Object[0]));
        // 过滤情景
        if(getScenario() == null) {
            // Without a scenario the tree gets the always-false filter, so it shows no catalogs;
            // otherwise only catalogs of that scenario.
            context.setqFilters(new QFBuilder("1", "=", 2).toArray());
        }else{
            context.setqFilters(new QFBuilder("checkscenario", "=", getScenario().p1).toArray());
        }
    }

    @Override
    public void openCatalogPageCustomParam(BillShowParameter showParameter) {
            // New catalog pages need a scenario so that the catalog is created under it.
            if(getScenario() == null) {
                throw new KDBizException(ResManager.loadKDString("请选择情景。","CheckElimPlanListPlugin_2", "epm-epml-formplugin", new Object[0]));
            }
            showParameter.setCustomParam("checkscenario", getScenario().p1);
    }


    @Override
    protected String getCategoryFieldKey() {
        // The "catalog" field is the one that links list rows to tree nodes.
        return "catalog";
    }

    @Override
    protected String getTreeBaseEntityId() {
        // The tree nodes are read from the "epml_elimtmplcatalog" entity.
        return "epml_elimtmplcatalog";
    }
}
