/*
 * Drives a page where check templates listed in the dentity entry are assigned to elimination
 * plans checked in a catalog tree, and where existing assignments are listed and removed. The
 * scenario id comes from the checkscenario custom parameter. It scopes the tree, the template
 * picker, the assignment list and the cache cleared after each save or delete. Creating the page,
 * checking a tree node, assigning and deleting each call refreshAssignRecords, which re-filters
 * the list to the checked, permitted plans. Unassigning first asks for confirmation, and the
 * delete happens in confirmCallBack.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.dataperm.EpmlBizDataPermHelper;
import kd.epm.epdm.formplugin.check.IAssignTreePage;
import kd.epm.epdm.formplugin.check.model.CheckAssignTreeListContext;

/**
 * @description 抵消方案分配
 */
public class EpmlElimAssignPlugin extends AbstractBaseListPlugin implements IAssignTreePage, LeftTreeSearch {

    private final static String SEARCH_BOX = "search_box";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search searchAp = getControl(SEARCH_BOX);
        // Enter searches the tree for the trimmed text, and searchbefore and searchnext step
        // through the matches.
        searchAp.addEnterListener(evt -> leftSearch(getAssignTreeView(), evt.getText().trim()));
        addClickListeners("searchbefore", "searchnext", "btn_unassign");
        addItemClickListeners("toolbarap");
        addF7SelectListener(this, "checktmpl");
        getBillList().addSetFilterListener(this::setFilter);
        // Each check change in the tree re-filters the assignment list.
        getAssignTreeView().addTreeNodeCheckListener(evt -> refreshAssignRecords());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initAssignTree();
        refreshAssignRecords();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key))
            leftSearchNext(getAssignTreeView(), key);
        else if ("btn_unassign".equals(key))
            unAssignTmpls();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_assign".equals(evt.getItemKey()))
            assignTmpls();
    }

    /**
     * Selected tree ids are de-duplicated, converted to Long and narrowed to ids that exist in
     * epml_elinplan. One epml_elimassign record is then made for every pair of template row and
     * plan, so two rows and three plans give six records. With no template rows, an empty array is
     * saved and the entry is still cleared.
     */
    private void assignTmpls() {
        QFBuilder qfBuilder = new QFBuilder("id", "in", getAssignSelectIds().stream().distinct().map(IDUtils::toLong2).collect(Collectors.toList()));
        List<Object> checkedNodeIds = QueryServiceHelper.queryPrimaryKeys("epml_elinplan", qfBuilder.toArray(), null, -1);
        if (CollectionUtils.isNotEmpty(checkedNodeIds)) {
            List<DynamicObject> toAssignTmpls = new ArrayList<>(16);
            DynamicObject saveData = null;
            for (DynamicObject row : getModel().getDataEntity(true).getDynamicObjectCollection("dentity")) {
                for (Object checkedNodeId : checkedNodeIds) {
                    saveData = BusinessDataServiceHelper.newDynamicObject("epml_elimassign");
                    saveData.set("checkscene", getScenarioId());
                    saveData.set("elimplan", checkedNodeId);
                    saveData.set("checktmpl", row.getLong("checktmpl.id"));
                    toAssignTmpls.add(saveData);
                }
            }
            SaveServiceHelper.save(toAssignTmpls.toArray(new DynamicObject[0]));
            refreshAssignRecords();
            // Emptying the entry means a second click without new rows saves nothing.
            getModel().deleteEntryData("dentity");
            //清除缓存
            CheckElimServiceHelper.clearElimAssignCache(getScenarioId());
        } else getView().showTipNotification(ResManager.loadKDString("请选择抵消模板进行分配", "EpmlElimAssignPlugin_1", "epm-epml-formplugin", new Object[0]));
    }

    private void unAssignTmpls() {
        // With rows selected, a confirm box opens whose id, delete_comfirm, is matched in
        // confirmCallBack.
        if (CollectionUtils.isEmpty(getBillList().getSelectedRows()))
            getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "EpmlElimAssignPlugin_2", "epm-epml-formplugin", new Object[0]));
        else
            getView().showConfirm(ResManager.loadKDString("请确认是否反分配。", "EpmlElimAssignPlugin_3", "epm-epml-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delete_comfirm", this));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if ("checktmpl".equals(name)) {
            // Without a scenario id the picker is cancelled. Otherwise it lists only this
            // scenario's templates that pass the read-write permission filter.
            if (IDUtils.isNull(getScenarioId())) event.setCancel(true);
            else {
                event.addCustomQFilter(new QFilter("checkscenario", "=", getScenarioId()));
                event.addCustomQFilter(EpmlBizDataPermHelper.getQfitler2ReadWrite(getScenarioId(), "epml_checktmpl").qFilter());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes answer deletes. The primary keys of the selected list rows are removed as
        // epml_elimassign records.
        if ("delete_comfirm".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("epml_elimassign"), getBillList().getSelectedRows().getPrimaryKeyValues());
            refreshAssignRecords();
            //清除缓存
            CheckElimServiceHelper.clearElimAssignCache(getScenarioId());
        }
    }

    @Override
    public CheckAssignTreeListContext buildAssignTreeContext() {
        // Extends the interface default with preselected records from the selectedIds custom
        // parameter. Both filter builders are limited to the scenario, and the template builder
        // also adds the manager permission filter for epml_elinplan.
        CheckAssignTreeListContext context = IAssignTreePage.super.buildAssignTreeContext();
        context.setSelectRecords((Collection) getFormCustomParam("selectedIds"));
        context.setCalcQFBuilder(new QFBuilder("checkscenario", "=", getScenarioId()));
        QFBuilder tmplQFBuilder = new QFBuilder("checkscenario", "=", getScenarioId());
        tmplQFBuilder.add(EpmlBizDataPermHelper.getQfitler2Manager(getScenarioId(), "epml_elinplan").qFilter());
        context.setTmplQFBuilder(tmplQFBuilder);
        return context;
    }

    public void refreshAssignRecords() {
        // The list filter combines three conditions: the scenario, templates passing the
        // read-write filter, and plans that both pass that filter and are checked in the tree.
        QFBuilder qfBuilder = new QFBuilder("checkscene", "=", getScenarioId());
        qfBuilder.add("checktmpl", "in", QueryServiceHelper.queryPrimaryKeys("", "epml_checktmpl",
                EpmlBizDataPermHelper.getQfitler2ReadWrite(getScenarioId(), "epml_checktmpl").qFilter().toArray(), null, -1));
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("", getTreeBaseTmplEntityId(),
                EpmlBizDataPermHelper.getQfitler2ReadWrite(getScenarioId(), getTreeBaseTmplEntityId()).qFilter().toArray(), null, -1);
        // retainAll keeps the intersection. With plans 5 and 6 permitted and plans 6 and 7
        // checked, only plan 6 remains.
        pkIds.retainAll(getAssignSelectIds().stream().distinct().map(IDUtils::toLong2).collect(Collectors.toList()));
        if (CollectionUtils.isNotEmpty(pkIds)) qfBuilder.add("elimplan", "in", pkIds);
        else qfBuilder.add("1", "=", 0);
        getBillList().setFilter(qfBuilder.toFilter());
        getBillList().refresh();
        // Clearing the selection keeps a later unassign from acting on rows the new filter hides.
        getBillList().clearSelection();
    }

    @Override
    public String getTreeBaseCatalogEntityId() {
        return "epml_elimtmplcatalog";
    }

    @Override
    public String getTreeBaseTmplEntityId() {
        return "epml_elinplan";
    }

    @Override
    public TreeView getAssignTreeView() {
        return (TreeView) getView().getControl("temcatalogtree");
    }

    protected Long getScenarioId() {
        // Read from the custom parameter on each call. It may be null, which beforeF7Select checks
        // with IDUtils.isNull.
        return IDUtils.toLong2(getFormCustomParam("checkscenario"));
    }
}
