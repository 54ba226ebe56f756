/*
 * Controls the data source detail form, which describes where dimensions for one of four
 * application types come from. The visibility of the system and business-model fields depends on
 * both the chosen database link and the app: pickers are shown for a link in the current account,
 * and typed numbers otherwise. Changing the link, app, system or business model clears the fields
 * that depend on it and clears the dimension entry, because those rows belong to the earlier
 * selection. Saving a record that is not in edit status first checks the number's format and that
 * it is unique. The sync_dim operation rebuilds the dimension entry from the selected app's open
 * API, and getEntityType rebinds the two business-model fields to their base entities.
 */
package kd.epm.epdm.formplugin.datasourse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.AppOpenApiError;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.api.AppOpenApiHelper;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.form.EpdmDsMultiEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 *
 * <p>数据源明细数据控制</p>
 */
public class MultiDsFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The app combo offers only EMR, CM, RPT and BGMD.
        List<ComboItem> items = EPDMETLTaskHelper.initAppComboItem(Lists.newArrayList(
                AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.RPT, AppTypeEnum.BGMD));
        ComboEdit appControl = this.getControl("app");
        appControl.setComboItems(items);
        // This runs after the combo is filled; it reads the bound app and link to decide which
        // fields are shown.
        databaseLinkVisible();

        // 设置所属目录值
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        // A focusNodeId passed by the caller sets the category; without one, the fixed category id
        // below is used.
        if (params != null && params.containsKey("focusNodeId")) {
            this.getModel().setValue(EpdmDsMultiEnum.category.s(), D.l(params.get("focusNodeId")));
        } else {
            this.getModel().setValue(EpdmDsMultiEnum.category.s(), 2144364210610563072L);
        }

        // The write is wrapped in beginInit/endInit so it counts as initialisation. Otherwise
        // propertyChanged for the business-model field would delete the entry rows and overwrite
        // bizmodelid and bizmodelnum.
        this.getModel().beginInit();
        // getKeyBizmodel picks the field: bizmodeleb for the BGMD app and bizmodel for any other
        // app. That field is filled from the stored bizmodelid.
        this.getModel().setValue(this.getKeyBizmodel(), D.l(this.getModel().getValue("bizmodelid")));
        this.getModel().endInit();

        this.getView().updateView(this.getKeyBizmodel());
        // Clears the dirty flag so the values set while binding are not treated as unsaved
        // changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dataBaseLinkF7 = this.getView().getControl(EpdmDsMultiEnum.databaselink.s());
        dataBaseLinkF7.addBeforeF7SelectListener(this);

        BasedataEdit modelF7 = this.getView().getControl(EpdmDsMultiEnum.model.s());
        modelF7.addBeforeF7SelectListener(this);

        BasedataEdit bizModelF7 = this.getView().getControl(EpdmDsMultiEnum.bizmodel.s());
        bizModelF7.addBeforeF7SelectListener(this);

        // bizmodeleb is registered through the shared utility; every listener added here ends up
        // in beforeF7Select below.
        EpbsControlUtils.addF7SelectListener(this.getView(), this, EpdmDsMultiEnum.bizmodeleb.s());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The lookup is customised by the name of the field being opened.
        String name = beforeF7SelectEvent.getProperty().getName();
        if (EpdmDsMultiEnum.databaselink.s().equals(name)) {
            // The database link lookup receives source_app=epm as a custom parameter.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app", "epm");
        } else if (EpdmDsMultiEnum.model.s().equals(name)) {
            //上层应用的体系方法
            ModelF7ParamContext ctx = new ModelF7ParamContext();
            // The source app is the form's app field or, when that is empty, the app id the form
            // was opened with. The model types that are effective for that source app type become
            // the query types.
            String app = D.s(this.getModel().getValue(EpdmDsMultiEnum.app.s()));
            if (StringUtils.isNotEmpty(app)) {
                ctx.setSrcAppNum(app);
            } else {
                ctx.setSrcAppNum(this.getView().getFormShowParameter().getAppId());
            }
            ctx.setQueryAppTypes(Stream.of(ModelListHelper.getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));
            // The same context is used twice: as a filter on the list, and serialized into
            // f7params for the lookup form.
            beforeF7SelectEvent.addCustomQFilter(ctx.genQFilter());
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(ctx));
        } else if (EpdmDsMultiEnum.bizmodel.s().equals(name) || EpdmDsMultiEnum.bizmodeleb.s().equals(name)) {
            // Both business-model lookups list only rows whose model equals the current model_id.
            // The cast assumes that these lookups open as a list.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("model", "=",
                    this.getModel().getValue("model_id")));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is used as the new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        //数据库链接改变，清空所有其他的行信息
        if (EpdmDsMultiEnum.databaselink.s().equals(propertyName)) {
            // A change of link or app clears the system, its number, both business models, their
            // number and the entry. Visibility is then recomputed, because it depends on both
            // fields.
            clearLabelValue();
            databaseLinkVisible();
        } else if (EpdmDsMultiEnum.app.s().equals(propertyName)) {
            clearLabelValue();
            databaseLinkVisible();
        } else if (EpdmDsMultiEnum.model.s().equals(propertyName)) {
            // 体系变更，清空分录和多维模型，同步体系编码
            this.getModel().deleteEntryData(EpdmDsMultiEnum.entryentity.s());
            // Clearing the business-model fields here also clears any selection that belonged to
            // the old system.
            this.getModel().setValue(EpdmDsMultiEnum.bizmodel.s(), "");
            this.getModel().setValue(EpdmDsMultiEnum.bizmodeleb.s(), "");
            if (newValue != null) {
                // modelnum stays in step with the chosen system's shownumber, because sync_dim
                // reads modelnum and not the system picker.
                this.getModel().setValue(EpdmDsMultiEnum.modelnum.s(), ((DynamicObject) newValue).getString("shownumber"));
            } else {
                this.getModel().setValue(EpdmDsMultiEnum.modelnum.s(), "");
            }
        } else if (EpdmDsMultiEnum.bizmodel.s().equals(propertyName) || EpdmDsMultiEnum.bizmodeleb.s().equals(propertyName)) {
            // 保存多维模型id和编码
            this.getModel().deleteEntryData(EpdmDsMultiEnum.entryentity.s());
            if (newValue != null) {
                // The id and number are copied into separate fields; sync_dim sends bizmodelnum to
                // the API. Removing the selection resets them to 0 and "".
                this.getModel().setValue(EpdmDsMultiEnum.bizmodelid.s(), ((DynamicObject) newValue).getLong("id"));
                this.getModel().setValue(EpdmDsMultiEnum.bizmodelnum.s(), ((DynamicObject) newValue).getString("number"));
            } else {
                this.getModel().setValue(EpdmDsMultiEnum.bizmodelid.s(), 0L);
                this.getModel().setValue(EpdmDsMultiEnum.bizmodelnum.s(), "");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        String opType = ((FormOperate) args.getSource()).getType();
        // The checks apply only to save, and only when the form is not in edit status, such as a
        // new record.
        if ("save".equals(opType) && OperationStatus.EDIT != status) {
            String number = D.s(this.getModel().getValue("number"));
            // An empty number skips both checks here and the save goes on.
            if(StringUtils.isEmpty(number)){
                return ;
            }
            // A number that fails NumberRuleUtils.checkNumber cancels the save and shows that
            // utility's message.
            if(!NumberRuleUtils.checkNumber(number)){
                this.getView().showTipNotification(NumberRuleUtils.getMessage());
                args.setCancel(true);
                return;
            }
            QFilter filter = new QFilter(EpdmDsMultiEnum.number.s(), "=", number);
            // Any existing row with the same number cancels the save. For example, saving "DS001"
            // when "DS001" is already stored is refused with a duplicate-code tip.
            if (QueryServiceHelper.exists(EpdmDsMultiEnum.id.ID(), new QFilter[]{filter})) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已存在相同编码的数据，请重新修改。",
                        "MultiDsFormPlugin_4", "epm-epml-formplugin", new Object[0]));
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // sync_dim checks its prerequisites in order: link, app, system number, then the
        // business-model number for EMR only. The first missing one shows a tip and returns before
        // the entry is touched.
        if ("sync_dim".equals(operateKey)) {
            //选择的数据库链接
            DynamicObject databaseLinkVal = (DynamicObject) this.getModel().getValue(EpdmDsMultiEnum.databaselink.s());
            if (databaseLinkVal == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择连接配置。",
                        "MultiDsFormPlugin_1", "epm-epml-formplugin", new Object[0]));
                return;
            }
            String app = D.s(this.getModel().getValue(EpdmDsMultiEnum.app.s()));
            if (StringUtils.isEmpty(app)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。",
                        "MultiDsFormPlugin_2", "epm-epml-formplugin", new Object[0]));
                return;
            }
            String modelNum = D.s(this.getModel().getValue(EpdmDsMultiEnum.modelnum.s()));
            if (StringUtils.isEmpty(modelNum)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写体系信息。",
                        "MultiDsFormPlugin_3", "epm-epml-formplugin", new Object[0]));
                return;
            }

            String bizModelNum = D.s(this.getModel().getValue(EpdmDsMultiEnum.bizmodelnum.s()));
            if (AppTypeEnum.EMR.getAppNum().equals(app) && StringUtils.isEmpty(bizModelNum)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写多维模型信息。",
                        "MultiDsFormPlugin_5", "epm-epml-formplugin", new Object[0]));
                return;
            }
            // 加载完整的数据库连接
            DynamicObject databaseLinkFull = BusinessDataServiceHelper.loadSingle(D.l(databaseLinkVal.getLong("id")), "isc_database_link");

            //移除所有行值
            this.getModel().deleteEntryData(EpdmDsMultiEnum.entryentity.s());
            // The helper is chosen by app. For a self link, null is passed in place of the link;
            // otherwise the full link record is passed.
            CustomApiResult<Object> dims = AppOpenApiHelper.get(app).queryDims(app, modelNum, bizModelNum,
                    isSelf(databaseLinkFull) ? null : databaseLinkFull);
            // Rows are created only when the call succeeded and returned a non-empty list.
            if (dims != null && dims.isStatus() && dims.getData() != null && CollectionUtils.isNotEmpty((List) dims.getData())) {
                ArrayList<HashMap> dimsData = (ArrayList<HashMap>) dims.getData();
                // One row is created per returned map, and row i receives number, name,
                // membermodel, id and mdDimType from map i. For example, 3 maps fill rows 0, 1 and
                // 2.
                this.getModel().batchCreateNewEntryRow(EpdmDsMultiEnum.entryentity.s(), dimsData.size());
                for (int i = 0; i < dimsData.size(); i++) {
                    this.getModel().setValue(EpdmDsMultiEnum.dimnumber.s(), dimsData.get(i).get("number"), i);
                    this.getModel().setValue(EpdmDsMultiEnum.dimname.s(), dimsData.get(i).get("name"), i);
                    this.getModel().setValue(EpdmDsMultiEnum.dimtype.s(), dimsData.get(i).get("membermodel"), i);
                    this.getModel().setValue(EpdmDsMultiEnum.dimensionid.s(), dimsData.get(i).get("id"), i);
                    this.getModel().setValue(EpdmDsMultiEnum.mddimtype.s(), dimsData.get(i).get("mdDimType"), i);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。",
                        "MultiDsFormPlugin_7", "epm-epml-formplugin", new Object[0]));
            } else if (dims != null && !dims.isStatus() && StringUtils.isNotEmpty(dims.getMessage())
                    && AppOpenApiError.showErrorMsg(dims.getErrorCode())) {
                this.getView().showTipNotification(dims.getMessage());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("维度信息为空。",
                        "MultiDsFormPlugin_6", "epm-epml-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 重新获取实体类型，动态创建字段
     *
     * @param e 事件参数
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The entity type is cloned so that changes to the two fields affect only this form's
        // copy; a clone failure is rethrown unchecked.
        try {
            // 获得当前实体对象MainEntityType的拷贝
            MainEntityType entityType = (MainEntityType) e.getOriginalEntityType().clone();

            // bizmodel is rebound to emr_bizmodel, while bizmodeleb is configured by
            // DIMemberMapHelper.
            setBizmodelBasedata("emr_bizmodel", "bizmodel", entityType);
            DIMemberMapHelper.get().setBizmodelBasedata(entityType, "bizmodeleb");

            // 将entityType设置到事件的NewEntityType属性中
            e.setNewEntityType(entityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Points the named base-data property at baseEntityId and takes its complex type from the
     * metadata cache. If that entity does not exist, the property is left as declared.
     */
    private void setBizmodelBasedata(String baseEntityId, String bizModelName, MainEntityType entityType) {
        if (IDataModelUtils.entryExists(baseEntityId)) {
            BasedataProp datasetProp = (BasedataProp) entityType.getProperty(bizModelName);
            datasetProp.setBaseEntityId(baseEntityId);
            datasetProp.setComplexType(EntityMetadataCache.getDataEntityType(datasetProp.getBaseEntityId()));
        }
    }

    private void clearLabelValue() {
        // These are the values tied to the earlier link or app choice; resetting them keeps stale
        // systems and dimensions out of the record.
        this.getModel().deleteEntryData(EpdmDsMultiEnum.entryentity.s());
        this.getModel().setValue(EpdmDsMultiEnum.model.s(), "");
        this.getModel().setValue(EpdmDsMultiEnum.modelnum.s(), "");
        this.getModel().setValue(EpdmDsMultiEnum.bizmodel.s(), "");
        this.getModel().setValue(EpdmDsMultiEnum.bizmodeleb.s(), "");
        this.getModel().setValue(EpdmDsMultiEnum.bizmodelnum.s(), "");
    }

    private void databaseLinkVisible() {
        // All five dependent fields are hidden first. Without both a link and an app they stay
        // hidden.
        this.getView().setVisible(false, EpdmDsMultiEnum.model.s(), EpdmDsMultiEnum.bizmodel.s(), EpdmDsMultiEnum.bizmodeleb.s(),
                EpdmDsMultiEnum.modelnum.s(), EpdmDsMultiEnum.bizmodelnum.s());
        DynamicObject databaseLinkVal = (DynamicObject) this.getModel().getValue(EpdmDsMultiEnum.databaselink.s());
        String app = D.s(this.getModel().getValue(EpdmDsMultiEnum.app.s()));
        if (databaseLinkVal == null || StringUtils.isEmpty(app)) {
            return;
        }
        // 加载完整的数据库连接
        DynamicObject databaseLinkFull = BusinessDataServiceHelper.loadSingle(D.l(databaseLinkVal.getLong("id")), "isc_database_link");

        // The link counts as the same account when it is a self link, or when the open API helper
        // confirms that it belongs to the current account.
        boolean isSameAccount = isSelf(databaseLinkFull) ||
                AppOpenApiHelper.get(null).checkCurrentAccountId(databaseLinkFull);
        AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(app);
        boolean isEmr = appTypeEnum == AppTypeEnum.EMR;
        boolean isEb = appTypeEnum == AppTypeEnum.BGMD;
        // Same account: the system picker is shown, plus the business-model picker for EMR or
        // BGMD. Another account: the system number field is shown, plus the business-model number
        // field for EMR or BGMD. For example, BGMD on a link in another account shows modelnum and
        // bizmodelnum.
        if (isSameAccount) {
            // 同账套，选体系、多维模型
            this.getView().setVisible(true, EpdmDsMultiEnum.model.s());
            if (isEmr || isEb) {
                this.getView().setVisible(true, this.getKeyBizmodel());
            }
        } else {
            // 不同账套，填体系编码、多维模型编码
            this.getView().setVisible(true, EpdmDsMultiEnum.modelnum.s());
            this.getView().setVisible(isEmr || isEb, EpdmDsMultiEnum.bizmodelnum.s());
        }
    }

    private boolean isSelf(DynamicObject databaseLinkFull) {
        // A link counts as self only when its database_type is exactly "self".
        return "self".equals(databaseLinkFull.getString("database_type"));
    }

    /**
     * 多维模型F7多选要单独处理
     * @return 控件标识
     */
    protected String getKeyBizmodel() {
        // The app value is read straight from the model and cast to String.
        String app = (String) this.getModel().getValue("app");
        return AppTypeEnum.BGMD.getAppNum().equals(app) ? EpdmDsMultiEnum.bizmodeleb.s() : EpdmDsMultiEnum.bizmodel.s();
    }
}
