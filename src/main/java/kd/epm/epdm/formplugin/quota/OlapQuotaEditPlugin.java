/*
 * Drives the edit form for a quota whose data comes from a multidimensional (OLAP) model. The user
 * picks an app, a model, an optional business model, one dimension with include and exclude
 * members, a grouping method and an expression. Field changes cascade through propertyChanged:
 * model resets business model, business model rebuilds the dimension combo and field tree, and
 * dimension clears the chosen members. getOlapDetail reads the header fields, and getDetail adds
 * dimensions, numeric format and filters and runs the checks; saving and trial calculation both
 * use the result. The current app number is shared between requests under the Cache_APP key.
 */
package kd.epm.epdm.formplugin.quota;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.business.quota.model.OlapDetail;
import kd.epm.epdm.business.quota.model.OlapDetailDim;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.formplugin.quota.handler.OlapQuotaServiceHandler;

public class OlapQuotaEditPlugin extends AbstractQuotaEditPlugin implements BeforeF7SelectListener, IDimMemberF7Handler {

    private final static Log log = LogFactory.getLog(QuotaHelper.class);
    /**
     * Key under which the current app number is kept, both as a form custom parameter and in the
     * page cache.
     */
    protected static final String Cache_APP = "Cache_APP";
    public static final String KEY_INCLUDE = "include";
    public static final String KEY_EXCLUDE = "exclude";
    /**
     * Candidate apps for the app combo; initAppCombo drops any the tenant lacks.
     */
    public static final List<AppTypeEnum> appTypes = Lists.newArrayList(
            AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.RPT);

    @Override
    public OlapQuotaServiceHandler getHandler() {
        // Created on first use and bound to this form's data model, then reused for the life of
        // the plugin.
        if (null == handler) {
            handler = new OlapQuotaServiceHandler(this.getModel());
        }
        return (OlapQuotaServiceHandler) handler;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // An existing quota is loaded by the "id" custom parameter. When it has a saved app, that
        // app is passed on under Cache_APP before any data is bound.
        OlapDetail olapDetail = (OlapDetail) QuotaHelper.get().getQuotaDetail(
                IDUtils.toLong(e.getFormShowParameter().getCustomParam("id")), OlapDetail.class);
        if (null != olapDetail && StringUtils.isNotEmpty(olapDetail.getApp())) { // 打开详情：使用已保存数据应用
            e.getFormShowParameter().setCustomParam(Cache_APP, olapDetail.getApp());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Include and exclude are not typed into: a click on them opens the member F7 instead.
        this.addClickListeners(KEY_INCLUDE, KEY_EXCLUDE);
        // Model and business model lookups are routed to beforeF7Select so their candidate lists
        // can be filtered.
        EpbsControlUtils.addF7SelectListener(this.getView(), this, "model", "bizmodel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initApp();
        ((SplitContainer) this.getControl("splitcontainerap")).hidePanel(SplitDirection.left, true);
        this.setMustInput();
        ComboEdit gmethod = (ComboEdit) this.getControl("gmethod");
        List<ValueMapItem> gmethods = ((ComboProp) gmethod.getProperty()).getComboItems();
        // The grouping method combo is rebuilt from its own items minus AVG; every other item
        // keeps its name and value.
        gmethod.setComboItems(gmethods.stream().filter(t -> !DataQueryGroupActionEnum.AVG.name().equals(t.getValue())).map(t -> new ComboItem(t.getName(), t.getValue())).collect(Collectors.toList()));
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The handler adjusts the business model property on a clone, so the original entity
            // type is not touched. A clone failure is rethrown unchecked.
            MainEntityType entityType = (MainEntityType) e.getOriginalEntityType().clone();
            this.getHandler().setBizmodelBasedata(this, entityType);
            e.setNewEntityType(entityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "model":
                this.initBizModel((Long) this.getModel().getValue("model_id"));
                break;
            case "app":
                // The page cache keeps the chosen app across requests, and the member F7 page is
                // prepared for it straight away.
                this.getPageCache().put(Cache_APP, (String) newValue);
                this.initMemberF7AdaptPage((String) newValue);
                break;
            case "bizmodel":
                OlapDetail olapDetail = this.getOlapDetail();
                // The dimension combo and field tree depend on the app, model and business model
                // numbers, so both are rebuilt from the current header.
                this.buildDimCombo(olapDetail);
                this.initFieldTree(olapDetail);
                break;
            case "dimnumber":
                // A new dimension invalidates earlier members; setDimNameByNumber clears both
                // include and exclude.
                this.setDimNameByNumber((String) newValue, this.getOlapDetail());
                break;
            case KEY_INCLUDE:
            case KEY_EXCLUDE:
                // Only a cleared value resets the cached members for that key; a non-empty value
                // is left to the F7 callback.
                if (StringUtils.isEmpty((String) newValue)) { // 清空包含/排除，则需要重置成员
                    this.getHandler().cleanOlapDetailDimsByNumber(this, name);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String pkey = evt.getProperty().getName();
        switch (pkey) {
            case "model":
                // Models are filtered by app, so choosing a model without an app is cancelled with
                // a tip.
                String app = (String) this.getModel().getValue("app");
                if (StringUtils.isEmpty(app)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择应用。", "OlapQuotaEditPlugin_2", "epm-epml-formplugin")
                    );
                    evt.setCancel(true);
                    return;
                }
                ModelF7ParamContext ctx = new ModelF7ParamContext();
                ctx.setSrcAppNum(app);
                // The query covers the apps where models of the source app's type are effective.
                // The context is also serialized into "f7params" for the opened list.
                ctx.setQueryAppTypes(Stream.of(ModelListHelper.getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));
                evt.addCustomQFilter(ctx.genQFilter());
                evt.getFormShowParameter().setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(ctx));
                break;
            case "bizmodel":
                // A business model must belong to the chosen model, so the lookup is cancelled
                // until a model is set.
                Long modelId = (Long) this.getModel().getValue("model_id");
                if (IDUtils.isNull(modelId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择体系。", "OlapQuotaEditPlugin_1", "epm-epml-formplugin")
                    );
                    evt.setCancel(true);
                    return;
                }
                // The list is narrowed to business models of that model whose type is "1".
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(
                        new QFilter("model", "=", modelId));
                showParameter.getListFilterParameter().getQFilters().add(
                        new QFilter("type", "=", "1"));
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String item = ((Control) evt.getSource()).getKey();
        switch (item) {
            case "btn_filter":
                // The filter page gets the current header and the filter setting cached so far.
                this.getHandler().openOlapFilterPage(this, this.getOlapDetail(), this.getFilterSetting(new TypeReference<List<OlapDetailDim>>() {}));
                break;
            case KEY_INCLUDE:
            case KEY_EXCLUDE:
                this.openMemberF7(item);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();
        switch (actionId) {
            case "epdm_quotaedit_olapfilter":
                // Only a list result is cached; closing the filter page without one leaves the
                // previous setting in place.
                if (data instanceof List) {
                    this.cacheFilterSetting(data);
                }
                break;
            case "memberf7_callback":
                // The member F7 page is set up again for the cached app before its result is
                // applied.
                this.initMemberF7AdaptPage(this.getCacheApp()); // 再次初始化，进行判断
                this.openMemberF7CallBack((MultiF7Result) data);
                break;
            default:
                break;
        }
    }

    /*
     * 系统参数业务应用>业务体系  为非EPDM应用 则 应用不需要修改，且 需要选择业务体系
     */
    private void initApp() {
        // The app combo must be filled before "app" is set, so that the value matches one of its
        // items.
        this.initAppCombo();
        String sourceAppId = this.getBizAppId();
        boolean isEpdm = AppTypeEnum.EPDM.getAppNum().equalsIgnoreCase(sourceAppId);
        String app = null;
        boolean bizmodelVisible = false;
        if (isAddNew()) { // 新建取[系统参数>业务应用]
            // With EPDM as the business app, a new quota starts with no app and the field stays
            // editable. Otherwise the app is fixed to the business app and locked.
            app = !isEpdm ? sourceAppId : null; // epdm：无缺省取赋值，否则默认取值
            this.getModel().setValue("app", app);
            this.getView().setEnable(isEpdm, "app"); // epdm：可编辑，否则只读
            if (StringUtils.isNotEmpty(app)) {
                this.initMemberF7AdaptPage(app);
            }
        } else {
            app = (String) this.getModel().getValue("app");
            // For an existing quota the app comes from the bound data, and the handler decides
            // whether the business model field is shown. A new quota always starts with it hidden.
            bizmodelVisible = this.getHandler().showBizmodelBasedata(app);
        }
        // The key is stored even when app is null, as for a new EPDM quota.
        this.getPageCache().put(Cache_APP, app);
        this.setBizmodelVisible(bizmodelVisible);
    }

    private String getCacheApp() {
        return this.getHandler().getCacheApp(this);
    }

    private void initBizModel(Long modelId) {
        // The business model shows only when a model is chosen and the handler allows it for the
        // cached app. Any previous business model is cleared either way.
        boolean visible = IDUtils.isNotNull(modelId) && this.getHandler().showBizmodelBasedata(this.getCacheApp());
        this.setBizmodelVisible(visible);
        this.getModel().setValue("bizmodel", null);
    }

    private void setBizmodelVisible(boolean visible) {
        this.getView().setVisible(visible, "bizmodel");
        // Must-input is set only when showing the field; hiding it leaves that flag unchanged.
        if (visible) {
            BasedataEdit bizmodel = (BasedataEdit) this.getControl("bizmodel");
            bizmodel.setMustInput(true);
        }
    }

    @Override
    protected void doSave() {
        // Save builds the detail itself, so no formula text is passed.
        this.actionSave(null);
    }

    @Override
    protected void initDetail(String detail) {
        // An empty detail leaves the form as bound.
        if (StringUtils.isEmpty(detail)) {
            return;
        }
        OlapDetail olapDetail = JSONUtils.parse(detail, OlapDetail.class);
        // Header values are set before the combo, tree and members are built. The business model
        // is only set when the saved id is non-null.
        this.getModel().setValue("app", olapDetail.getApp());
        this.getModel().setValue("model", olapDetail.getModelId());
        if (IDUtils.isNotNull(olapDetail.getBizModelId())) {
            this.getModel().setValue("bizmodel", olapDetail.getBizModelId());
        }
        this.initMemberF7AdaptPage(olapDetail.getApp());
        this.buildDimCombo(olapDetail);
        this.initFieldTree(olapDetail);
        // Saved dimensions are split back into the include and exclude fields.
        this.getHandler().initOlapDetailDim(this, olapDetail.getDims(), KEY_INCLUDE, KEY_EXCLUDE);
        this.getModel().setValue("gmethod", olapDetail.getGmethod());
        this.getModel().setValue("expression", olapDetail.getExpression());
        this.setGmethoddesc(olapDetail.getGmethod());
        this.cacheNumericFormat(olapDetail.getNumericFormat());
        this.cacheFilterSetting(olapDetail.getFilterDims());
    }

    @Override
    protected Object getDetail() {
        OlapDetail olapDetail = this.getOlapDetail(); // 模型、应用
        // Dimension rows are built from the model's dimension map together with the cached include
        // and exclude members.
        List<OlapDetailDim> detailDims = this.getHandler().getOlapDetailDims(
                QuotaHelper.get().getDimsMap(olapDetail),
                this.getMembersCache(KEY_INCLUDE),
                this.getMembersCache(KEY_EXCLUDE)
        );
        olapDetail.setDims(detailDims);
        olapDetail.setNumericFormat(this.getNumericFormat());
        olapDetail.setFilterDims(this.getFilterSetting(new TypeReference<List<OlapDetailDim>>() {}));
        // These checks run whenever a detail is built, so save and trial calculation both go
        // through them.
        this.getHandler().checkFiltersNull(olapDetail.getFilterDims());
        this.getHandler().checkOlapDetailDim(olapDetail.getDims(), ResManager.loadKDString("维度设置", "OlapQuotaEditPlugin_5", "epm-epml-formplugin"));
        return olapDetail;
    }

    private OlapDetail getOlapDetail() {
        boolean showBizmodel = this.getHandler().showBizmodelBasedata(this.getCacheApp());
        DynamicObject bizmodelDyn = showBizmodel ? this.getBizmodelDyn() : null;

        String app = (String) this.getModel().getValue("app");
        Long modelId = (Long) this.getModel().getValue("model_id");
        // When the business model is hidden or empty, the id is 0L and its number stays null.
        Long bizMoelId = showBizmodel && null != bizmodelDyn ? bizmodelDyn.getLong("id") : 0L;

        // The model number comes from "shownumber" and stays null until a model is chosen.
        String modelNumber = IDUtils.isNotNull(modelId) ? ((DynamicObject) this.getModel().getValue("model")).getString("shownumber") : null;
        String bizMoelNumber = IDUtils.isNotNull(bizMoelId) && null != bizmodelDyn ? bizmodelDyn.getString("number") : null;

        OlapDetail olapDetail = new OlapDetail(app, modelId, bizMoelId);
        olapDetail.setModelNumber(modelNumber);
        olapDetail.setBizModelNumber(bizMoelNumber);
        olapDetail.setGmethod((String) this.getModel().getValue("gmethod"));
        olapDetail.setExpression((String) this.getModel().getValue("expression"));
        return olapDetail;
    }

    protected void actionSave(String formulaText) {
        OlapDetail olapDetail = (OlapDetail) this.getDetail();
        // The detail is stored as a JSON string together with the primary key and the form's data
        // entity.
        QuotaHelper.get().saveQuota(this.getPkId(), this.getModel().getDataEntity(), JSONUtils.toString(olapDetail));
    }

    private void buildDimCombo(OlapDetail olapDetail) {
        this.getHandler().buildOlapDimCombo(
                (ComboEdit) this.getControl("dimnumber"),
                olapDetail.getApp(), olapDetail.getModelNumber(), olapDetail.getBizModelNumber());
    }

    private void openMemberF7(String itemkey) {
        boolean showBizmodel = this.getHandler().showBizmodelBasedata(this.getCacheApp());
        // The member F7 needs a model, and also a business model when that field is shown;
        // otherwise a tip is shown and nothing opens.
        if (!this.checkModel(showBizmodel)) {
            return;
        }

        OlapDetail olapDetail = this.getOlapDetail();
        this.openMemberF7(itemkey, this.getCacheApp(),
                olapDetail.getModelId(), olapDetail.getBizModelId(),
                this.getHandler().getOlapCurrentDimNumber());
    }

    private void openMemberF7CallBack(MultiF7Result result) {
        // A null or empty selection keeps the members already chosen.
        if (null == result || CollectionUtils.isEmpty(result.getSelectedMemberList())) {
            return;
        }
        this.cacheMembers(result, this.getHandler().getOlapCurrentDimNumber());
        // Members are cached under the handler's current dimension number. Their text goes into
        // the field that opened the F7, on the handler's current row.
        this.getModel().setValue(this.getMemberF7Key(), result.toString(), this.getHandler().getCurrentRowIndex());
    }

    private void initAppCombo() {
        // 如果当前租户不存在当前应用，过滤掉这些应用code
        List<AppTypeEnum> appTypesTemp = new ArrayList<>(appTypes);
        // An app is dropped if it is absent from the tenant's app cache or if its member F7 form
        // does not exist.
        appTypesTemp.removeIf(e -> !AppUtils.getAppNumsCache().contains(e.getAppNum())
                || !IDataModelUtils.entryExists(QuotaHelper.get().getMemberF7FormId(e.getAppNum())));

        ((ComboEdit) this.getControl("app")).setComboItems(
                appTypesTemp.stream().map(e -> new ComboItem(new LocaleString(e.getDesc()), e.getAppNum()))
                        .collect(Collectors.toList()));
    }

    private boolean checkModel(boolean showBizmodel) {
        Object model = this.getModel().getValue("model");
        if (null == model) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择体系。", "OlapQuotaEditPlugin_1", "epm-epml-formplugin"));
            return false;
        }
        if (showBizmodel) {
            Object bizmodel = this.getBizmodelDyn();
            if (null == bizmodel) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择多维模型。", "OlapQuotaEditPlugin_3", "epm-epml-formplugin"));
                return false;
            }
        }
        return true;
    }

    private void initFieldTree(OlapDetail olapDetail) {
        this.getHandler().initOlapFieldTree(this.getFieldTree(), olapDetail);
    }

    private void setDimNameByNumber(String dimNumber, OlapDetail olapDetail) {
        this.getHandler().setDimNameByNumber(dimNumber, olapDetail.getApp(),
                olapDetail.getModelNumber(), olapDetail.getBizModelNumber());
        this.getHandler().cleanOlapDetailDimsByNumber(this, KEY_INCLUDE);
        this.getHandler().cleanOlapDetailDimsByNumber(this, KEY_EXCLUDE);
    }

    /***** 试算相关 *****/

    @Override
    protected boolean tryCalcPreCheck() {
        // Trial calculation needs a grouping method, an expression and at least one dimension row.
        // Each missing item shows a tip for 5000 and stops.
        String gmethod = D.s(this.getModel().getValue("gmethod")),
                expression = D.s(this.getModel().getValue("expression"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        if (StringUtils.isEmpty(gmethod)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择聚合函数。", "DmQuotaEditPlugin_2", "epm-epml-formplugin"),
                    5000
            );
            return false;
        }

        if (StringUtils.isEmpty(expression)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先输入表达式。", "DmQuotaEditPlugin_1", "epm-epml-formplugin"),
                    5000
            );
            return false;
        }

        if (entryEntity.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择维度设置。", "OlapQuotaEditPlugin_6", "epm-epml-formplugin"), 5000);
            return false;
        }

        // getDetail is called only for the checks it runs; the built detail is thrown away.
        this.getDetail(); // 再次校验
        return true;
    }

    @Override
    protected LinkedHashMap<String, String> getTryCalcFields() {
        // Trial result columns are keyed by dimension number and name.
        return this.getHandler().getTryCalcFields("dimnumber", "dimname");
    }

    @Override
    protected List<Map<String, Object>> getTryCalcData() {
        return this.getHandler().getTryCalcData((OlapDetail) this.getDetail());
    }

    private DynamicObject getBizmodelDyn() {
        DynamicObject dyn = (DynamicObject) this.getModel().getValue("bizmodel");
        return dyn;
    }


}
