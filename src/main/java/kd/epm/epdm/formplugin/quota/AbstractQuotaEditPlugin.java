/*
 * Base form plugin for editing a quota record. It registers button, tree-search, tree-click and F7
 * listeners. On creation it fills the form either with a new number or from the stored quota, and
 * after a successful save it writes the base fields plus a JSON detail built by getDetail. State
 * between events lives in the page cache: a generated key for new records, the id of the chosen
 * data model, and JSON copies of the numeric format and the filter setting. Subclasses supply
 * initDetail, getDetail, checkData and the try-calc hooks; the defaults here accept every save and
 * produce no detail.
 */
package kd.epm.epdm.formplugin.quota;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.business.quota.model.NumericFormat;
import kd.epm.epdm.formplugin.EpdmAbstractBaseFormPlugin;
import kd.epm.epdm.formplugin.quota.handler.QuotaServiceHandler;

/**
 * description: AbstractQuotaEditPlugin
 * 指标编辑抽象插件
 **/
public class AbstractQuotaEditPlugin extends EpdmAbstractBaseFormPlugin // NOSONAR
        implements TreeNodeClickListener, BeforeF7SelectListener {

    /**
     * key定义
     */
    protected static final String Cache_AddNewPkId = "Cache_AddNewPkId";
    /**
     * Holds the id of the last clicked leaf of the data-model tree; subclasses read it before
     * opening field or filter dialogs, and getDetail uses it to find the tree node to save.
     */
    protected static final String Cache_DataModelId = "Cache_DataModelId";
    /**
     * Holds the numeric format as JSON so it survives between requests of the same page; read back
     * by getNumericFormat.
     */
    protected static final String Cache_NumericFormat = "Cache_NumericFormat";
    /**
     * Holds the filter list as JSON; written by cacheFilterSetting and read by getFilterSetting
     * with a caller-supplied type.
     */
    protected static final String Cache_FilterSetting = "Cache_FilterSetting";
    protected static final String key_gmethod = "gmethod";
    protected static final String key_gmethoddesc = "gmethoddesc";
    protected static final String key_databaselink = "databaselink";
    protected static final String key_expression = "expression";
    protected static final String key_treeviewap_datamodel = "treeviewap_datamodel";
    protected static final String key_treeviewap_field = "treeviewap_field";
    /**
     * 按钮control值
     */
    protected static final String btn_value = "btn_value";
    protected static final String btn_filter = "btn_filter";
    protected static final String btn_try_calc = "btn_try_calc";

    /**
     * 指标service服务
     */
    protected QuotaServiceHandler handler;

    /**
     * Creates the handler on first use, bound to the current model, and reuses that one instance
     * for every later call on this plugin.
     */
    protected QuotaServiceHandler getHandler() { // NOSONAR
        if (null == handler) {
            handler = new QuotaServiceHandler(this.getModel());
        }
        return handler;
    }

    // 注册监听事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(btn_value, btn_filter, btn_try_calc);
        // The search box key comes from the tree key by replacing "treeviewap" with "searchap",
        // e.g. "treeviewap_datamodel" becomes "searchap_datamodel".
        EpbsControlUtils.addTreeSearchListener(this.getView(), key_treeviewap_datamodel, key_treeviewap_datamodel.replace("treeviewap", "searchap"));
        EpbsControlUtils.addTreeSearchListener(this.getView(), key_treeviewap_field, key_treeviewap_field.replace("treeviewap", "searchap"));
        // This plugin listens to clicks on both trees; treeNodeClick tells them apart by the
        // tree's key.
        EpbsControlUtils.addTreeNodeClickListener(this.getView(), this, key_treeviewap_datamodel, key_treeviewap_field);
        // Only the databaselink field gets the F7 hook, which beforeF7Select uses to add a custom
        // parameter.
        EpbsControlUtils.addF7SelectListener(this.getView(), this, key_databaselink);
    }


    // 创建成功后事件
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化数据
        initBaseInfo();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "save" operation is checked; a false checkData cancels it, so the save never
        // runs and doSave is not reached.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "save":
                if (!this.checkData()) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    // 下拉之前
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (key_databaselink.equals(name)) {
            // Tags the selection form opened for databaselink with source_app "epm"; other F7
            // fields pass through unchanged.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app", "epm");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "save":
                // The quota is written through QuotaHelper only after the platform save reports
                // success, so a failed save stores nothing.
                if (args.getOperationResult().isSuccess()) {
                    this.doSave();
                }
                break;
            default:
                break;
        }
    }

    // 属性值变更事件
    @SuppressWarnings("unused")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty()
                .getName();
        // Only the first entry of the change set is read, i.e. the value of the first changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case key_gmethod:
                // A new aggregation method refreshes its description and clears the expression, so
                // no expression built for the old method is kept.
                setGmethoddesc((String) newValue);
                this.getModel()
                        .setValue(key_expression, "");
                break;

            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String ckey = ((Control) evt.getSource()).getKey();
        switch (ckey) {
            case btn_value:
                // The chosen format comes back in closedCallBack under action id
                // "epdm_quota_numericformat".
                getHandler().openNumericFormatPage(this, this.getNumericFormat());
                break;
            case btn_try_calc:
                // The try-calc page opens only when the pre-check passes; fields and data are
                // gathered before it opens, so a subclass query runs on the current form state.
                if (this.tryCalcPreCheck()) {
                    getHandler().openTryCalcPage(this, this.getTryCalcFields(), this.getTryCalcData());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "epdm_quota_numericformat":
                // The instanceof test skips a null or foreign return value, leaving the cached
                // format as it was.
                if (evt.getReturnData() instanceof NumericFormat) {
                    this.cacheNumericFormat((NumericFormat) evt.getReturnData());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        if (key_treeviewap_datamodel.equals(treeView.getKey())) {
            Map<String, Object> map = treeView.getTreeState()
                    .getFocusNode();
            // Parent nodes are only expanded; a leaf's id is taken as the data model id, cached,
            // and used to rebuild the field tree from that model's field info, titled with the
            // node's text.
            boolean isParent = D.x(map.get("isParent"));
            String focusId = D.s(map.get("id"));
            if (isParent) {
                treeView.expand(focusId);
            } else {
                this.getPageCache()
                        .put(Cache_DataModelId, focusId);
                getHandler().initFieldTree(getFieldTree(),
                        DataModelServiceHelper.get()
                                .getDataModelFieldInfo(D.l(focusId)),
                        D.s(map.get("text")));
            }
        } else if (key_treeviewap_field.equals(treeView.getKey())) {
            // A click in the field tree hands the focused node id to the handler to update the
            // expression.
            updateExpression(treeView.getTreeState()
                    .getFocusNodeId());

        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {

    }

    /**
     * True only when the form was opened in add-new status; this decides between creating and
     * loading data.
     */
    protected boolean isAddNew() {
        return OperationStatus.ADDNEW == this.getView()
                .getFormShowParameter()
                .getStatus();
    }

    /**
     * 获取主键id
     *
     * @return 主键id
     */
    protected Long getPkId() {
        // For a new record a key is generated once and kept in the page cache, so doSave reuses
        // the same id that was set up at creation; otherwise the "id" custom parameter is used.
        Long pkId = 0L;
        if (isAddNew()) {
            pkId = IDUtils.toLong(getPageCache().get(Cache_AddNewPkId));
            if (IDUtils.isNull(pkId)) {
                pkId = ID.genLongId();
                getPageCache().put(Cache_AddNewPkId, pkId.toString());
            }
        } else {
            pkId = IDUtils.toLong(this.getView()
                    .getFormShowParameter()
                    .getCustomParam("id"));
        }
        return pkId;
    }

    /**
     * 数据初始化
     */
    protected void initBaseInfo() {
        if (this.isAddNew()) {
            // New records get a fresh number, and quotatype and category from the form parameters,
            // plus the current business app as source.
            this.getModel().setValue("number", QuotaHelper.get().createQuotaNumber());
            this.getModel().setValue("quotatype", this.getFormCustomParam("quotatype"));
            this.getModel().setValue("category", this.getFormCustomParam("category"));
            this.getModel().setValue("sourceapp", this.getBizAppId());
        } else {
            // Existing records copy every base-info field from the stored quota, then pass the
            // stored detail string to initDetail.
            DynamicObject quota = QuotaHelper.get().getQuota(getPkId());
            for (String prop : QuotaHelper.get().getBaseInfoFields()) {
                this.getModel().setValue(prop, quota.get(prop));
            }
            initDetail(quota.getString("detail"));
        }

    }

    /**
     * 校验数据
     *
     * @return true: 校验通过, false: 校验不通过
     */
    protected boolean checkData() {
        // Default check passes every save; subclasses override to cancel a save.
        return true;
    }

    /**
     * 保存数据
     */
    protected void doSave() {
        // Saves under the id from getPkId, with the detail object serialised to JSON.
        QuotaHelper.get().saveQuota(this.getPkId(), this.getModel()
                .getDataEntity(), JSONUtils.toString(getDetail()));
    }

    /**
     * 加载指标详情
     *
     * @param detail 指标详情
     */
    protected void initDetail(String detail) {

    }

    /**
     * 获取指标详情
     *
     * @return 指标详情
     */
    protected Object getDetail() {
        // Default has no detail; subclasses return the object to be stored as JSON.
        return null;
    }

    /**
     * 加载后设置
     */
    protected void setMustInput() {
        ((TextEdit) this.getControl(key_expression)).setMustInput(true);
        ((ComboEdit) this.getControl(key_gmethod)).setMustInput(true);
        ((BasedataEdit) this.getControl(key_databaselink)).setMustInput(true);
    }

    /**
     * TreeView 数据模型树
     */
    protected TreeView getDatamodelTree() {
        // Returns the data-model tree control, used for initial load, focus and node lookup.
        return this.getControl(key_treeviewap_datamodel);
    }

    /**
     * 字段树
     */
    protected TreeView getFieldTree() {
        return this.getControl(key_treeviewap_field);
    }


    /**
     * Returns the cached format, or a new default NumericFormat when nothing is cached, so callers
     * always get an object.
     */
    protected NumericFormat getNumericFormat() {
        String seria = this.getPageCache()
                .get(Cache_NumericFormat);
        if (StringUtils.isNotEmpty(seria)) {
            return JSONUtils.parse(seria, NumericFormat.class);
        }
        return new NumericFormat();
    }

    protected void cacheNumericFormat(NumericFormat numericFormat) {
        // A null format is ignored and the previously cached one is kept.
        if (null != numericFormat) {
            this.getPageCache()
                    .put(Cache_NumericFormat, JSONUtils.toString(numericFormat));
        }
    }

    /**
     * 初始化数据模型树
     */
    protected void initDataModelTree() {
        // Loads the data-model tree through the handler; subclasses call this before data is
        // loaded so saved nodes can be focused.
        getHandler().initDataModelTree(getDatamodelTree(), null);
    }

    /**
     * 更新表达式
     *
     * @param fieldId 字段id
     */
    protected void updateExpression(String fieldId) {
        // The handler edits the expression from the clicked field id.
        getHandler().updateExpression(this, fieldId);
    }

    /**
     * 设置聚合函数说明
     */
    protected void setGmethoddesc(String gmethod) {
        // An empty method leaves the description control as it is.
        if (StringUtils.isNotEmpty(gmethod)) {
            Html html = (Html) this.getControl(key_gmethoddesc);
            html.setConent(QuotaHelper.get()
                    .getDescByFuncsEnum(gmethod));
        }
    }
    
    /**
     * 试算前置检查
     *
     * @return true:通过 false:不通过
     */
    protected boolean tryCalcPreCheck() {
        // Default pre-check lets try-calc open; subclasses add checks.
        return true;
    }
    
  
    /**
     * Default gives no try-calc columns.
     */
    protected LinkedHashMap<String, String> getTryCalcFields() {
        return new LinkedHashMap<String, String>(0);
    }
    
    
    /**
     * Default gives no try-calc rows.
     */
    protected List<Map<String, Object>> getTryCalcData() {
        return Collections.emptyList();
    }


    /**
     * Returns null when no filter is cached; the TypeReference keeps the generic element type when
     * parsing the JSON.
     */
    protected <T> T getFilterSetting(TypeReference<T> typeReference) {
        String seria = this.getPageCache()
                .get(Cache_FilterSetting);
        if (StringUtils.isNotEmpty(seria)) {
            return JSONUtils.parse(seria, typeReference);
        }
        return null;
    }

    /**
     * Unlike cacheNumericFormat, a null value removes the entry, so an empty result from the
     * filter dialog clears the stored filters.
     */
    protected void cacheFilterSetting(Object filterSetting) {
        if (null != filterSetting) {
            this.getPageCache()
                    .put(Cache_FilterSetting, JSONUtils.toString(filterSetting));
        } else {
            this.getPageCache()
                    .remove(Cache_FilterSetting);

        }
    }

 

}
