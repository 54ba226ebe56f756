/*
 * Quota editor for data-model quotas. It builds the data-model tree before the base class loads
 * the record, so initDetail can focus the saved tree node and replay a click on it to rebuild the
 * field tree; then it marks the fields required. The field selector for "entryentity" and the
 * filter dialog both need a data model to be picked first, read from the page cache, and their
 * results come back through closedCallBack. The detail is a DmQuotaDetail stored as JSON, holding
 * the aggregation method, database link, expression, numeric format, filters, entry rows and
 * chosen tree node. The same object is passed to QuotaDmQueryService for try-calc.
 */
package kd.epm.epdm.formplugin.quota;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.quota.helper.QuotaDmQueryService;
import kd.epm.epdm.business.quota.model.DmQuotaDetail;
import kd.epm.epdm.business.quota.model.DmQuotaEntryDetail;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * description: DmQuotaEditPlugin
 * 模型指标编辑插件
 **/
public class DmQuotaEditPlugin extends AbstractQuotaEditPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The tree must exist before the base class loads the record, because initDetail looks up
        // and focuses a node in it.
        this.initDataModelTree();
        super.afterCreateNewData(e);
        // 加载后设置
        this.setMustInput();
    }

    // 注册监听事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("fieldname");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The model id is read once per click; modelIdCheck treats 0 as no model chosen.
        Long modelId = D.l(getPageCache().get(Cache_DataModelId));

        switch (key) {
            case "fieldname":
                if (!this.modelIdCheck(modelId)) {
                    return;
                }
                // The handler supplies the current entry row, so the chosen fields fill rows from
                // there.
                EtlFieldSelectFormPluginHelper.showFieldSelectorForm(this, this.getModel(),
                        modelId,  "fieldname", "entryentity", null, null, getHandler().getCurrentRowIndex(), null);
                break;
            case btn_filter:
                if (!this.modelIdCheck(modelId)) {
                    return;
                }
                this.openFilterForm(modelId);
                break;

            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        switch (event.getActionId()) {
            case "entryentity":
                // The handler writes the returned field list into the entryentity rows.
                getHandler().setDmEntryEntity(this, event.getReturnData());
                break;
            case "filters":
                // The list may be null when the dialog had no rows; cacheFilterSetting then
                // removes the stored filters.
                List<Map<String, Object>> filterList = (List<Map<String, Object>>) event.getReturnData();
                this.cacheFilterSetting(filterList);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initDetail(String detail) {
        // An empty detail leaves the form as the base class loaded it.
        if (StringUtils.isEmpty(detail)) {
            return;
        }
        DmQuotaDetail dmQuotaDetail = JSONUtils.parse(detail, DmQuotaDetail.class);
        //加载详情
        this.getModel()
                .setValue(key_gmethod, dmQuotaDetail.getGmethod());
        // The description is shown only when a method is stored.
        if (StringUtils.isNotEmpty(dmQuotaDetail.getGmethod())) {
            setGmethoddesc(dmQuotaDetail.getGmethod());
        }
        this.getModel()
                .setValue(key_databaselink, dmQuotaDetail.getDatabaselink());
        this.getModel()
                .setValue(key_expression, dmQuotaDetail.getExpression());
        // Numeric format and filters go to the page cache, not the model, and are read back from
        // there when saving.
        this.cacheNumericFormat(dmQuotaDetail.getNumericFormat());
        this.cacheFilterSetting(dmQuotaDetail.getFilterList());

        DynamicObjectCollection entryEntity = this.getModel()
                .getEntryEntity("entryentity");
        // Each stored entry detail becomes a new row appended to the entry.
        for (DmQuotaEntryDetail entry : dmQuotaDetail.getDetailList()) {
            DynamicObject newEntry = entryEntity.addNew();
            newEntry.set("fieldname", entry.getFieldName());
            newEntry.set("alias", entry.getAlias());
            newEntry.set("fieldcontent", entry.getFieldContent());
        }

        // 数据模型树
        TreeNode dmTreeNode = dmQuotaDetail.getDmTreeNode();
        // When a node was saved, it is focused and a click on it is replayed through this plugin,
        // so treeNodeClick caches the model id and rebuilds the field tree as if the user had
        // clicked it.
        if (dmTreeNode != null) {
            // 选中传入的该节点
            getDatamodelTree().focusNode(dmTreeNode);
            // 模拟选中之后点击事件,展开字段树
            getDatamodelTree().addTreeNodeClickListener(this);
            getDatamodelTree().treeNodeClick(dmTreeNode.getParentid(), dmTreeNode.getId());
        }
    }

    @Override
    protected Object getDetail() {
        DmQuotaDetail dmQuotaDetail = new DmQuotaDetail();
        String dataModelId = this.getPageCache().get(Cache_DataModelId);
        // The tree node is stored only when a model was chosen; it is looked up by that id in the
        // tree's cached root.
        if (StringUtils.isNotEmpty(dataModelId)) {
            TreeNode root = AbstractTreeBuilder.getRootWithCache(this.getDatamodelTree());
            dmQuotaDetail.setDmTreeNode(root.getTreeNode(dataModelId));
        }
        dmQuotaDetail.setGmethod(D.s(this.getModel()
                .getValue(key_gmethod)));
        // The database link is stored by its id, not as the whole object.
        dmQuotaDetail.setDatabaselink(IDataModelUtils.getDynamicObjectId(key_databaselink, this.getModel()));
        dmQuotaDetail.setExpression(D.s(this.getModel()
                .getValue(key_expression)));
        dmQuotaDetail.setNumericFormat(this.getNumericFormat());
        // The anonymous subclass carries the list-of-maps type into getFilterSetting for parsing.
        TypeReference<List<Map<String, Object>>> typeReference = new TypeReference<List<Map<String, Object>>>() {
        };
        dmQuotaDetail.setFilterList(this.getFilterSetting(typeReference));

        // Each entry row becomes one DmQuotaEntryDetail with its field name, alias and content as
        // strings.
        List<DmQuotaEntryDetail> detailList = new ArrayList<>(10);
        for (DynamicObject entry : this.getModel()
                .getEntryEntity("entryentity")) {
            DmQuotaEntryDetail dmQuotaEntryDetail = new DmQuotaEntryDetail();
            dmQuotaEntryDetail.setFieldName(D.s(entry.get("fieldname")));
            dmQuotaEntryDetail.setAlias(D.s(entry.get("alias")));
            dmQuotaEntryDetail.setFieldContent(D.s(entry.get("fieldcontent")));
            detailList.add(dmQuotaEntryDetail);
        }
        dmQuotaDetail.setDetailList(detailList);

        return dmQuotaDetail;
    }

    @Override
    protected boolean tryCalcPreCheck() {
        // The method is checked before the expression; the first empty one shows a five-second tip
        // and blocks try-calc.
        String gmethod = D.s(this.getModel().getValue("gmethod"));
        String expression = D.s(this.getModel().getValue("expression"));
        // 选择聚合函数
        if (StringUtils.isEmpty(gmethod)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择聚合函数。",
                                    "DmQuotaEditPlugin_2", "epm-epml-formplugin", new Object[0]),
                            5000);
            return false;
        }
        // 输入表达式
        if (StringUtils.isEmpty(expression)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先输入表达式。",
                                    "DmQuotaEditPlugin_1", "epm-epml-formplugin", new Object[0]),
                            5000);
            return false;
        }
        return true;
    }

    @Override
    protected LinkedHashMap<String, String> getTryCalcFields() {
        // Column keys and titles come from the entry's fieldname and alias columns.
        return getHandler().getTryCalcFields("fieldname", "alias");
    }

    @Override
    protected List<Map<String, Object>> getTryCalcData() {
        // Try-calc queries with the detail built from the current, possibly unsaved, form state.
        DmQuotaDetail dmQuotaDetail = (DmQuotaDetail) this.getDetail();
        List<Map<String, Object>> result = QuotaDmQueryService.get().queryData(dmQuotaDetail);
        return result;
    }

    /**
     * 模型ID校验
     *
     * @param modelId 模型ID
     * @return 是否通过
     */
    private boolean modelIdCheck(Long modelId) {
        // A model id of 0 means no data-model leaf has been clicked yet.
        if (modelId == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择数据模型。",
                            "EtlFieldSelectFormPluginHelper_1", "epm-epml-business", new Object[0]), 5000);
            return false;
        }
        return true;
    }

    /**
     * 打开过滤条件设置窗口
     *
     * @param modelId 模型ID
     */
    private void openFilterForm(Long modelId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epdm_quotaedit_dmfilter");
        showParameter.getOpenStyle()
                .setShowType(ShowType.Modal);
        showParameter.setCaption(
                ResManager.loadKDString("过滤设置", "DmQuotaEditPlugin_4", "epm-epml-formplugin", new Object[0]));

        // The dialog gets the model id for its field selector and the cached filters to show as
        // rows; its result returns under action id "filters".
        showParameter.setCustomParam("modelId", modelId);
        TypeReference<List<Map<String, Object>>> typeReference = new TypeReference<List<Map<String, Object>>>() {
        };
        showParameter.setCustomParam("filterList", this.getFilterSetting(typeReference));
        showParameter.setCloseCallBack(new CloseCallBack(this, "filters"));
        this.getView()
                .showForm(showParameter);
    }
}
