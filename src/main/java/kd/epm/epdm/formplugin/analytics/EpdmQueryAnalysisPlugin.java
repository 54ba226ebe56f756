/*
 * Drives the query analysis page, which picks a saved or default analysis scheme, shows its query
 * results and lets the user change which scheme is used. The data model tree on the left builds a
 * temporary scheme when a model node is clicked. Toolbar operations first pass through
 * beforeDoOperation, where four of them are cancelled unless the tree focus is a data model.
 * afterDoOperation then opens the designer, save, list or export-setting forms, and their close
 * callbacks set the chosen scheme, refresh the results and move the tree focus to the scheme's
 * model. The analysis cached under this page's id is cleared on page release and on every scheme
 * change, and the page cache keeps the last focused tree node so repeated clicks can be ignored
 * and failures can be undone.
 */
package kd.epm.epdm.formplugin.analytics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epdm.business.analytics.QueryAnalysisExportHelper;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.analytics.QueryResultHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisExSettingEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisInfoEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalyticsdesignEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalyticsdesignFullEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * 查询分析表单
 */
public class EpdmQueryAnalysisPlugin extends AbstractFormPlugin implements BeforeF7SelectListener , EpbsBaseFunction , TreeNodeClickListener {

    private final static Log log = LogFactory.getLog(EpdmQueryAnalysisPlugin.class);

    /**
     * Prefixed to this page's id to form the designer window's page id in floatDesigner, so each
     * host page gets its own designer page.
     */
    private static final String pageIdPre = "EPDM_QUERY_ANALYSIS";
    /**
     * 默认查询上限
     */
    private static final int QUERY_SIZE = 100000;

    /**
     * Search box key; registerListener pairs it with the data model tree so searching filters that
     * tree.
     */
    protected static final String SEARCH_DATAMODEL = "searchap_datamodel";
    protected static final String TREEVIEWAP_DATAMODEL = "treeviewap_datamodel";
    /**
     * Page-cache keys for the last handled tree node id and its parent id. createTempAnalysis
     * compares against the first key and restores both after a failure.
     */
    protected static final String KEY_TREEFOCUSID = "KEY_TREEFOCUSID";
    protected static final String KEY_TREEFOCUSID_PARENT = "KEY_TREEFOCUSID_PARENT";

    /**
     * 监听数据模型事件
     */
    @Override
    public void initialize() {
        super.initialize();
        // The listener is registered here so that clicks on the data model tree reach
        // treeNodeClick and from there createTempAnalysis.
        getDataModelTreeView().addTreeNodeClickListener(this);
    }

    /**
     * 释放，清理缓存
     * @param e event
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Drops the analysis cached under this page id so it does not outlive the page.
        QueryDesignerControlHelper.rmAnalysisCache(this.getView().getPageId());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // A scheme already set on the model wins; the helper's default is tried only when no id is
        // set or the load returns nothing.
        DynamicObject dyAnalysis = null; // 优先级最高的：指定的
        Object id = IDataModelUtils.getObjectValue(getModel().getValue("analysis"), EpdmAnalysisEnum.id.s());
        if (null != id) {
            dyAnalysis = EpdmAnalysisEnum.get().loadSingle(id, true);
        }
        if (null == dyAnalysis) {
            dyAnalysis = QueryDesignerControlHelper.getDefault(this.getView(), this.getView().getPageId());
        }

        if (null != dyAnalysis) {
            // A scheme with a blank name gets the localized "temporary query" label.
            if (StringUtils.isEmpty(EpdmAnalysisEnum.name.getString(dyAnalysis))) {
                dyAnalysis.set(EpdmAnalysisEnum.name.s(), ResManager.loadKDString("临时查询", "EpdmQueryAnalysisPlugin_1", "epm-epml-formplugin", new Object[0]));
            }
            getModel().setValue("analysis", dyAnalysis.get(EpdmAnalysisEnum.id.s()));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit analysisF7 = getView().getControl("analysis");
        // Lets beforeF7Select narrow the scheme picker list.
        analysisF7.addBeforeF7SelectListener(this);

        EpbsControlUtils.addTreeSearchListener(getView(), TREEVIEWAP_DATAMODEL, SEARCH_DATAMODEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the data model tree each time new data is created, before the user can click a
        // node.
        DataModelServiceHelper.get().initDataModelTree(getDataModelTreeView(), null, true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();// 获取操作对象
        String operateKey = formOperate.getOperateKey();
        // Any op key that fails the data-model check is cancelled here, so afterDoOperation never
        // runs for it.
        boolean treeNode = checkTreeNode(operateKey);
        if(!treeNode){
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        args.getOperationResult();

        // Computed once for every branch; the export branch may lower it to the record count.
        int limit = this.getLimit();

        switch (opKey) {
            case "btn_dimcfg":
                // 启动悬浮填报设计器
                floatDesigner(limit);
                break;
            case "save_btn":
                // The operation key is passed as the callback action, so closedCallBack handles
                // the reply under "save_btn".
                Map<String, Object> params = new HashMap<>(16);
                Long id = D.l(IDataModelUtils.getModelValue("analysis", getModel(), "id"));
                params.put(EpdmAnalysisEnum.id.s(), id);
                params.put("save_other", false);
                FormOpener.showForm(this, EpdmAnalysisInfoEnum.getFormId(), null, params, opKey);
                break;
            case "saveother":
                params = new HashMap<>();
                id = D.l(IDataModelUtils.getModelValue("analysis", getModel(), "id"));
                // Save-as is offered only for a stored scheme (id above 0) whose number differs
                // from the current user id. Otherwise the scheme is treated as temporary and a tip
                // is shown.
                if (id > 0 && !D.s(UserUtils.getUserId()).equals(IDataModelUtils.getModelValue("analysis", getModel(), "number"))) {
                    params.put(EpdmAnalysisEnum.id.s(), id);
                    params.put("save_other", true);
                    FormOpener.showForm(this, EpdmAnalysisInfoEnum.getFormId(), null, params, opKey);
                }else{
                    getView().showTipNotification(ResManager.loadKDString("临时方案不支持另存。", "EpdmQueryAnalysisPlugin_2", "epm-epml-formplugin"));
                }
                break;

            case "view_list":
                // 查看查询方案列表
                params = new HashMap<>();
                // closedCallBack has no branch for "view_list", so closing this list changes
                // nothing on the page.
                FormOpener.showForm(this, "view_analysis_list",
                        ResManager.loadKDString("数据查询方案列表", "EpdmQueryAnalysisPlugin_8", "epm-epml-formplugin"), params, opKey);
                break;
            case "export":
                String status = D.s(IDataModelUtils.getModelValue("analysis", getModel(), "status"));
                // Only a status of "2" counts as saved; any other value, including an empty one,
                // stops the export with a tip.
                if (!"2".equals(status)) {
                    getView().showTipNotification(ResManager.loadKDString("请先保存查询方案。", "EpdmQueryAnalysisPlugin_3", "epm-epml-formplugin"));
                } else {
                    int icount = queryCount();
                    if (icount < 1) {
                        getView().showTipNotification(ResManager.loadKDString("查询结果集为空。", "EpdmQueryAnalysisPlugin_4", "epm-epml-formplugin"));
                    } else if (icount > 1500000) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("记录总数%1$d，超过150万条数据导出限制，请联系系统管理员。", "EpdmQueryAnalysisPlugin_9", "epm-epml-formplugin"), icount));
                    } else {
                        // For example, a limit of 100000 with 2500 matching records exports 2500,
                        // while 300000 records export 100000.
                        limit = Math.min(icount, limit);
                        long pkId = D.l(IDataModelUtils.getModelValue("analysis", getModel(), "id"));
                        String pageId = this.getView().getPageId();

                        // When the export-setting form exists, it runs the export itself in a
                        // modal window using the scheme id, page id, limit and count passed here.
                        // Otherwise the cached scheme is exported directly.
                        if(IDataModelUtils.entryExists(EpdmAnalysisExSettingEnum.getFormId())){
                            // 打开导出设置界面， 窗口中执行导出操作
                            Map<String, Object> paramMap = new HashMap<>(4);
                            // 传 pageId，pkId
                            paramMap.put("pkId", pkId);
                            paramMap.put("pageId", pageId);
                            // 最大导出条目数
                            paramMap.put("limit", limit);
                            // 查询结果数
                            paramMap.put("count", icount);
                            FormOpener.showForm(EpdmQueryAnalysisPlugin.this,
                                    EpdmAnalysisExSettingEnum.getFormId(), ResManager.loadKDString("导出设置", "EpdmQueryAnalysisPlugin_7", "epm-epml-formplugin"), paramMap, null, ShowType.Modal);
                        }else {
                            // 导出
                            DynamicObject analysis = QueryDesignerControlHelper.getAnalysisDy(pkId, pageId);
                            // A null scheme from the cache skips the direct export silently.
                            if (null != analysis) {
                                QueryAnalysisExportHelper.normalExport(this, this.getView(), pageId, analysis, limit, null, null);
                            }
                        }
                    }
                }
                break;
            case "query": {
                Long id2 = D.l(IDataModelUtils.getModelValue("analysis", getModel(), "id"));
                // No break follows, so control falls into default, which only breaks.
                QueryResultHelper.showResultUseQryParam(this, this.getView(), limit, true, id2); // 使用查询方案数据重新取数

            }
            default:
                break;
        }

        // 记录操作日志
        String number = D.s(IDataModelUtils.getModelValue("analysis", getModel(), "number"));
        // 记录日志
        MultiLangEnumBridge opDescriotion = new MultiLangEnumBridge("编码：%s", "EtlTaskFormPlugin_4", "epm-epml-formplugin", new Object[]{number});
        // 记录操作日志
        FormOperate formOperate = (FormOperate) args.getSource();// 获取操作对象
        // The Chinese operation name is recorded whatever the user's locale is.
        this.writeLog(new OpCodeInfo(formOperate.getOperateKey(), formOperate.getOperateName().getLocaleValue_zh_CN()), opDescriotion);
    }

    /**
     * 取记录条数
     * @return 记录条数
     */
    private int queryCount() {
        // The scheme comes from the page's analysis cache or the helper, keyed by the field's id
        // and this page id.
        long id = IDataModelUtils.getDynamicObjectId("analysis", getModel());
        DynamicObject dy = QueryDesignerControlHelper.getAnalysisDy(id, getView().getPageId());

        // Combined models that are not deployed are counted by running the full query and taking
        // its size. Everything else, including a null scheme, uses the helper's count with the
        // list filters kept in the page cache.
        if(dy != null && DataQueryIMUtils.isCombo(dy.getLong("model_id"))
            &&!DataQueryIMUtils.isDeploy(dy.getLong("model_id"))) {
            return DataQueryIMUtils.query(dy).size();
        } else {
            return QueryDesignerControlHelper.count(dy, null, QueryDesignerControlHelper.getListQFilters(getPageCache()));
        }
    }

    /**
     * 弹出界面返回：刷新表单界面
     * @param event event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();

        // Reply from the designer opened in floatDesigner.
        if (action.equals("cfgcallback")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) returnData;
                int limit = D.i(map.get("limit"));
                // A missing or non-positive returned limit becomes QUERY_SIZE; for example 0 gives
                // 100000. This value is used as is, while later refreshes pass it through
                // getLimit.
                if(limit < 1) {
                    limit = QUERY_SIZE;
                }
                long id = D.l(map.get(EpdmAnalysisEnum.id.s()));
                this.getModel().setValue("analysis", id);
                this.getModel().setValue("limit", limit);
                // 刷新panel的查询结果
                QueryResultHelper.showResultUseQryParam(this, this.getView(), limit, true, id);
                // 定位DataModelTree
                dataModelTreeFocus(QueryDesignerControlHelper.getAnalysisDy(id, getView().getPageId()));
            }
        } else if (action.equals("export")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) returnData;
                // The task info is a JSON object whose "data" field holds a second JSON string
                // with "fileUrl". A download starts only when the task info, the data and the URL
                // are all non-empty.
                String json = D.s(map.get("taskinfo"));
                // 导出成功
                if (!StringUtils.isEmpty(json)) {
                    JSONObject jsonObject = JSON.parseObject(json);
                    json = D.s(jsonObject.get("data"));

                    if (!StringUtils.isEmpty(json)) {
                        jsonObject = JSON.parseObject(json);
                        String fileUrl = D.s(jsonObject.get("fileUrl"));

                        if (!StringUtils.isEmpty(fileUrl)) {
                            // 下载文件
                            POIUtils.downloadFile(this.getView(), fileUrl);
                        }
                    }
                }
            }
        } else if (action.equals("save_btn") || action.equals("saveother")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) returnData;
                this.getModel().setValue("analysis", map.get(EpdmAnalysisEnum.id.s()));
                this.getView().updateView("analysis");
                long id = D.l(map.get(EpdmAnalysisEnum.id.s()));
                // 刷新panel的查询结果
                QueryResultHelper.showResultUseQryParam(this, this.getView(), getLimit(), true, id);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the scheme picker is filtered; the helper's filters are added to whatever filters
        // the list already has.
        if ("analysis".equals((name))) {
            ListShowParameter listParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();// 获取form的入参
            ListFilterParameter listFilterParameter = listParameter.getListFilterParameter();// 获取查询过滤参数对象
            listFilterParameter.getQFilters().addAll(QueryDesignerControlHelper.listFilter());
        }
    }

    /**
     * 查询方案选择变化后，重新查询
     *
     * @param e 属性变化参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyKey = e.getProperty().getName();
        // The cached analysis is removed first, so the refresh and tree focus below work from the
        // newly chosen scheme rather than a stale one.
        if ("analysis".equals((propertyKey))) {
            // 清空 Pagecache 缓存中的Analysis
            QueryDesignerControlHelper.rmAnalysisCache(this.getView().getPageId());
            long id= D.l(IDataModelUtils.getModelValue("analysis", getModel(), "id"));
            // 刷新panel的查询结果
            QueryResultHelper.showResultUseQryParam(this, this.getView(), getLimit(), true, id);
            dataModelTreeFocus((DynamicObject) IDataModelUtils.getObjectValue(getModel(), "analysis"));
        }
    }

    /**
     * 打开悬浮窗口，设置查询
     * @param limit 查询上限
     */
    private void floatDesigner(int limit) {
        // The designer gets the current link id, scheme id and limit as custom parameters, and its
        // close reply arrives as "cfgcallback".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam(EpdmAnalysisEnum.link.s(), IDataModelUtils.getDynamicObjectId(EpdmAnalysisEnum.link.s(), getModel()));
        showParameter.setCustomParam("analysis", IDataModelUtils.getDynamicObjectId("analysis", getModel()));
        showParameter.setCustomParam("limit", limit);
        showParameter.setFormId(EpdmAnalyticsdesignFullEnum.getFormId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "cfgcallback"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // Form config is taken from the metadata cache and set on the parameter before the form is
        // shown.
        FormConfig formConfig = FormMetadataCache.getFormConfig(EpdmAnalyticsdesignFullEnum.getFormId());
        showParameter.setFormConfig(formConfig);

        String pageId = pageIdPre + this.getView().getPageId();
        showParameter.setPageId(pageId);
        showParameter.setCaption(ResManager.loadKDString("查询设计器", "EpdmQueryAnalysisPlugin_5", "epm-epml-formplugin"));
        getView().showForm(showParameter);
        // The designer panel on this page is hidden once the modal designer has been requested.
        getView().setVisible(Boolean.FALSE, EpdmAnalyticsdesignEnum.designerpanel.name());
    }

    private int getLimit() {
        int limit = D.i(this.getModel().getValue("limit"));
        int queryMaxSize = EPDMConstant.getQueryMaxSize();
        // A positive configured query size caps the form value and replaces a form value below 1.
        // QUERY_SIZE applies only when both are below 1. For example, a form value of 0 with a
        // configured size of 0 gives 100000, and a form value of 500 with a configured size of
        // 2000 gives 500.
        if (queryMaxSize > 0 && (limit < 1 || limit > queryMaxSize)) {
            limit = queryMaxSize;
        }
        if (limit < 1) {
            limit = QUERY_SIZE;
        }
        return limit;
    }

    public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
        // The log entry is tied to the current scheme id, under this form's app id and entity
        // name.
        long analysis = IDataModelUtils.getDynamicObjectId("analysis", getModel());
        OperationLogUtil.writeLog(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), opName, opDescriotion, analysis);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 许可校验
        licenseCheck(e);
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        // Gives the EpbsBaseFunction methods access to this plugin instance.
        return this;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();

        // Clicks from any other tree are ignored.
        if (TREEVIEWAP_DATAMODEL.equals(treeView.getKey())) {
            this.createTempAnalysis(treeView);
        }
    }

    protected TreeView getDataModelTreeView(){
        return this.getView().getControl(TREEVIEWAP_DATAMODEL);
    }

    /**
     * 根据树节点建立临时的查询方案
     * @param treeView 树控件
     */
    protected void createTempAnalysis(TreeView treeView) {
        // The previous focus and parent come from the page cache, so they are null before the
        // first handled click.
        String oldFocusNodeId = this.getPageCache().get(KEY_TREEFOCUSID);
        String oldParent = this.getPageCache().get(KEY_TREEFOCUSID_PARENT);
        String fucusNodeId = treeView.getTreeState().getFocusNodeId();
        String parent = (String) treeView.getTreeState().getFocusNode().get("parentid");
        String text = (String) treeView.getTreeState().getFocusNode().get("text");
        // 选中数据模型且焦点节点发生变化时才处理
        if (this.isDataModel(fucusNodeId) && !fucusNodeId.equals(oldFocusNodeId)) {
            try {
                // A temporary scheme is built from the model id and the node text. The old model's
                // entry is dropped and the new scheme is cached under this page id, so later
                // helper reads use it.
                DynamicObject analysisDy = QueryDesignerControlHelper.createTempAnalysis(IDUtils.toLong(fucusNodeId), text);
                // 缓存查询定义
                QueryDesignerControlHelper.removeEpbsCache(IDUtils.toLong(oldFocusNodeId));
                QueryDesignerControlHelper.putAnalysisCache(analysisDy, this.getView().getPageId());
                // push cache
                this.cacheTreeNodeId(fucusNodeId, parent);
                // 不触发propertyChanged
                this.getModel().beginInit();
                // Clearing the field leaves only the cached temporary scheme, which the following
                // refresh with id 0 is meant to use.
                this.setValue("analysis", null);
                this.getModel().endInit();
                this.getView().updateView("analysis");
                // 查询
                QueryResultHelper.showResultUseQryParam(this, this.getView(), getLimit(), true, 0L);
            } catch (Exception e) {
                // 恢复
                this.focusNodeAndCache(oldFocusNodeId, oldParent);
                // Business exceptions show their own message; any other error is wrapped with the
                // model's node text. Before that, the tree focus and cache are rolled back to the
                // previous node.
                String msg = (e instanceof KDBizException) ? e.getMessage() :
                        String.format(ResManager.loadKDString("数据模型（%1$s）设置查询方案失败：%2$s。", "EpdmQueryAnalysisPlugin_11", "epm-epml-formplugin"), text, e.getMessage());
                this.getView().showErrorNotification(msg);
            }
        }
    }

    protected void focusNodeAndCache(String fucusNodeId, String parent) {
        // The node is rebuilt with empty text just to address it by id and parent.
        getDataModelTreeView().focusNode(new TreeNode(parent, fucusNodeId, ""));
        // Caching here keeps the click comparison in createTempAnalysis in step with the tree, so
        // a later click on this node does not rebuild a temporary scheme.
        cacheTreeNodeId(fucusNodeId, parent);
    }

    protected void cacheTreeNodeId(String fucusNodeId, String parent) {
        this.getPageCache().put(KEY_TREEFOCUSID, fucusNodeId);
        this.getPageCache().put(KEY_TREEFOCUSID_PARENT, parent);
    }

    /**
     * 判断节点是树类型为数据模型
     * @param fucusNodeId 节点id
     * @return 是否为数据模型
     */
    protected boolean isDataModel(String fucusNodeId) {
        // 树类型为数据模型
        return QueryServiceHelper.exists("epdm_dm", IDUtils.toLong(fucusNodeId));
    }

    /**
     * DataModel Tree 定位：focus
     * @param analysisDy analysis
     */
    protected void dataModelTreeFocus(DynamicObject analysisDy) {
        if (null != analysisDy) {
            // The scheme is reloaded by id because the passed object may not carry model_id.
            DynamicObject analysisFull = BusinessDataServiceHelper.loadSingle(
                    EpdmAnalysisEnum.getFormId(), new QFilter("id", "=", analysisDy.getLong("id")).toArray());

            if (null != analysisFull) {
                String id = analysisFull.getString("model_id");
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle("epdm_dm",
                        new QFilter("id", "=", IDUtils.toLong(id)).toArray());
                // The model's catalog id is used as the tree parent; a missing model gives an
                // empty id and no focus change.
                String catelogId = null != dyn ? dyn.getString("catalog_id"): "";

                // Both ids must be non-empty before the tree focus and page cache change.
                if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(catelogId)) {
                    this.focusNodeAndCache(id, catelogId);
                }
            }
        }

    }

    /**
     * 按钮前判断是否为数据模型
     * @param opKey 操作标识
     * @return 是否允许执行
     */
    protected boolean checkTreeNode(String opKey){
        // Only these four keys need a data model in focus. For example "btn_dimcfg" passes without
        // any lookup, while "export" with a catalog node focused shows a tip and returns false.
        Set<String> checkOpKeys = Sets.newHashSet("save_btn","saveother","export","query");
        boolean isDataModel = (!checkOpKeys.contains(opKey)) || this.isDataModel(getDataModelTreeView().getTreeState().getFocusNodeId());
        if(!isDataModel){
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据模型。", "EpdmQueryAnalysisPlugin_10", "epm-epml-formplugin"));
        }
        return isDataModel;
    }
}
