/*
 * Edits an org-structure plan whose target is picked through a chain of dependent fields: model
 * type, app, model, target model, then member map and org dimension. Page setup runs both after
 * new data is created and after data is bound. Setup forces the app to CM and locks the org
 * dimension to "Entity". Each change higher in the chain clears the four fields that depend on it.
 * The F7 lookups for member map and target model are narrowed from the current selections. The OK
 * button checks permission, number characters and, for new plans, number uniqueness, then saves,
 * logs and closes.
 */
package kd.epm.epdm.formplugin.check.scheme;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.common.check.util.CheckCommonUtil;
import kd.epm.epdm.formplugin.di.membermap.IDIMemberMappingCommon;

public class OrgStructEditPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, IDIMemberMappingCommon {

    /**
     * Model field keys shared by the lookup, change and clearing logic below.
     */
    protected static final String key_tarfield = "tarfield";
    protected static final String key_tarfield_multi = "tarfield_multi";
    protected static final String key_tarmodeltype = "tarmodeltype";
    protected static final String key_tarmodel = "tarmodel";
    protected static final String key_membermap = "membermap";
    protected static final String key_orgdim = "orgdim";
    protected static final String key_orgscheme = "orgscheme";
    protected static final String key_scenario = "scenario";
    /**
     * Apps offered in the app combo during page setup.
     */
    public static final List<AppTypeEnum> appTypes = Lists.newArrayList(AppTypeEnum.EMR, AppTypeEnum.CM);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        // The F7 listener routes lookups on these four fields into beforeF7Select.
        EpbsControlUtils.addF7SelectListener(getView(),this , new String[]{"model", "tarmodel", "bizmodel_basedata","membermap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initPage();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // initPage runs here as well as after new data, so a reopened plan gets the same app and
        // org-dimension setup before its target model is reloaded.
        initPage();
        // Once a plan is bound, its model type cannot be changed.
        getView().setEnable(false, key_tarmodeltype);

        // The plan is reloaded by its primary key so that its saved target model can be pushed
        // back into the tarmodel field; plans without one skip this.
        OrgStructPlan orgStruct = OrgStructPlanHelper.getOrgStruct(IDUtils.toLong(((BillModel)this.getModel()).getPKValue()));
        if(orgStruct!=null && orgStruct.getTarModel()!=null){
            this.initDataModel(key_tarmodel,orgStruct.getTarModel());
        }
    }

    private void initPage() {
        initAppCombo(appTypes);
        initModel((String) this.getModel().getValue(key_tarmodeltype));
        // The business-model and target-model fields stay hidden in this form.
        getView().setVisible(false, new String[]{"bizmodel_basedata","tarmodel"});
        // The app is set after initModel, so it ends as CM even when initModel has just set EMR
        // for a non-OLAP type, and it is then locked.
        this.getModel().setValue("app", AppTypeEnum.CM.getAppNum());
        getView().setEnable(false, new String[]{"app"});

        dealMainDimCombo();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String modeltype = (String) getModel().getValue(key_tarmodeltype);
        String pkey = event.getProperty().getName();
        // Member-map lookup: all selections above it must be present, and only mappings that have
        // a period source range are offered.
        if(key_membermap.equals(pkey)){
            if(!checkSelectParam()){
                event.setCancel(true);
                return;
            }

            Set<Long> numberMapId = new HashSet<>(16);
            //目标是否为OLAP
            boolean isOlap = DISrcrangePresetEnum.Olap.getForm().equals(this.getDataModel().getValue(key_tarmodeltype));

            // Candidate mappings must match the chosen model type and have enable "1". OLAP
            // targets must also match the model, and EMR apps must also match the target model.
            QFilter qfilter = new QFilter("tarmodeltype", "=", this.getDataModel().getValue(key_tarmodeltype));
            qfilter.and("enable", "=", "1");
            if(isOlap){
                qfilter.and("model", "=", IDUtils.toLong2(this.getDataModel().getValue("model_id")));
            }
            if(AppTypeEnum.EMR.getAppNum().equals(this.getDataModel().getValue("app"))){
                qfilter.and("tarmodel", "=", IDUtils.toLong2(this.getDataModel().getValue("tarmodel_id")));
            }
            DynamicObjectCollection memberMapCol = QueryServiceHelper.query("epdm_dimembermap", "id", qfilter.toArray());
            if (memberMapCol != null && !memberMapCol.isEmpty()){
                // Each candidate is kept only if querySrcRangesDyns returns at least one range
                // whose source model is the preset period model.
                memberMapCol.stream().map(d->d.getLong("id")).forEach(id->{
                    DynamicObject[] rangesDyns = DIMemberMapHelper.get().querySrcRangesDyns(id, null, new QFilter("srcmodel", "=", DataModelPresetEnum.T_EPML_PERIOD.getId()));
                    if(rangesDyns!=null && rangesDyns.length>0){
                        numberMapId.add(id);
                    }
                });
            }
            // With no qualifying mapping, the lookup is cancelled and an exception tells the user
            // to maintain the period mapping first; otherwise the lookup is limited to the kept
            // ids.
            if(numberMapId.isEmpty()){
                event.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("请先到【EPM数据管理】-集成服务-成员映射维护所选目标体系的会计期间映射。","OrgStructEditPlugin_1","epm-epml-formplugin",new Object[]{}));
            }
            event.addCustomQFilter(new QFilter("id", "in", numberMapId));
            return;
        }
        // Target-model lookup: after checkModel passes, models come from the chosen model's source
        // app, as data structures for OLAP types and as data tables otherwise.
        if(key_tarmodel.equals(pkey)){
            if(!checkModel()){
                event.setCancel(true);
                return;
            }
            DynamicObject model = (DynamicObject) getDataModel().getValue("model");
            String srcappnum = model.getString("srcappnum");
            long modelId = (Long) model.getPkValue();
            ResourceTypeEnum resourceTypeEnum = DISrcrangePresetEnum.Olap.getForm().equals(modeltype)
                    ? ResourceTypeEnum.DataStruct
                    : ResourceTypeEnum.DataTable;
            event.addCustomQFilter(DataModelServiceHelper.get().getDataModelQfilterByAppModel(resourceTypeEnum, srcappnum, modelId));
            return;
        }
        // Lookups on all other registered fields go to the shared model-selection handler.
        this.beforeF7SelectModel(event ,modeltype,key_tarmodel);
    }

    private boolean checkSelectParam() {
        // Checks run in chain order and stop at the first missing value with its own tip. The
        // target model is required only when the app is EMR.
        if(this.getDataModel().getValue(key_tarmodeltype) == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择类型。","OrgStructEditPlugin_2","epm-epml-formplugin"));
            return false;
        }
        if(this.getDataModel().getValue("app") == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。","OrgStructEditPlugin_3","epm-epml-formplugin"));
            return false;
        }
        if(this.getDataModel().getValue("model") == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标体系。","OrgStructEditPlugin_4","epm-epml-formplugin"));
            return false;
        }
        if(AppTypeEnum.EMR.getAppNum().equals(this.getDataModel().getValue("app"))){
            if(this.getDataModel().getValue("tarmodel") == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择目标模型。","OrgStructEditPlugin_5","epm-epml-formplugin"));
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String pkey = e.getProperty().getName();
        e.getChangeSet()[0].getOldValue();
        // Each case resets what depends on the changed field. A new model type clears the target
        // model and reapplies the model setup. A change of app, model or target model clears the
        // member map, org dimension, org scheme and scenario. A change of model or target model
        // also reapplies the org-dimension rule.
        switch (pkey){
            case key_tarmodeltype:
                getModel().setValue(key_tarmodel,null);
                initModel((String)e.getChangeSet()[0].getNewValue());
                initFields(null);
                changeApp(key_tarmodel,getTarfieldKey());
                clearOtherFields();
                break;
            case "app":
                clearOtherFields();
                changeApp(key_tarmodel,getTarfieldKey());
                break;
            case "model":
                changeModel(key_tarmodel,getTarfieldKey());
                clearOtherFields();
                dealMainDimCombo();
                break;
            case "tarmodel":
            case "bizmodel_basedata":
                initFields(e.getChangeSet()[0].getNewValue());
                clearOtherFields();
                dealMainDimCombo();
                break;
            default:
        }
    }

    private void clearOtherFields() {
        this.getModel().setValue("membermap", null);
        this.getModel().setValue("orgdim", null);
        this.getModel().setValue("orgscheme", null);
        this.getModel().setValue("scenario", null);
    }

    /**
     * For a CM app the org dimension is fixed to "Entity" and locked. For an EMR app it is
     * editable. For any other app value its state is left unchanged.
     */
    private void dealMainDimCombo() {
        //目标侧应用是CM时,组织维固定为Entity并锁定
        String appNumber = (String) getDataModel().getValue("app");
        IDUtils.toLong2(getDataModel().getValue("model_id"));
        if (AppTypeEnum.CM.getAppNum().equals(appNumber)) {
            this.getModel().setValue("orgdim", "Entity");
            getView().setEnable(false, "orgdim");
        } else if (AppTypeEnum.EMR.getAppNum().equals(appNumber)) {
            getView().setEnable(true, "orgdim");
        }
    }

    private String getTarfieldKey() {
        return key_tarfield_multi;
    }

    @Override
    public void initModel(String modeltype, boolean setMustInput){
        // The app and model fields are shown only when setMustInput is true, and only then marked
        // as must-input; false hides them without clearing the must-input flag.
        this.getView().setVisible(setMustInput, new String[]{"app", "model"});
        if(setMustInput){
            ((ComboEdit)this.getPlugin().getControl("app")).setMustInput(setMustInput);
            ((BasedataEdit)this.getPlugin().getControl("model")).setMustInput(setMustInput);
        }
        boolean isOlap = DISrcrangePresetEnum.Olap.getForm().equals(modeltype);
        // Only OLAP model types let the user choose the app; any other type forces EMR and locks
        // the field.
        if(!isOlap){
            this.getDataModel().setValue("app", AppTypeEnum.EMR.getAppNum());
        }
        this.getView().setEnable(isOlap, new String[]{"app"});
    }

    @Override
    public void initFields(Object datamodelDyn){

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            OperationStatus status = getView().getFormShowParameter().getStatus();

            // Permission is checked against the plan entity for the current status before any data
            // is read or validated.
            CheckCommonUtil.checkPermission(status, AppUtils.getAppPkId(getView()), "epml_effarc_plan");

            DynamicObject data = (DynamicObject) getModel().getDataEntity(true);

            String number = data.getString("number");

            // The chosen business model's id is copied into bizmodelId before validation, so it is
            // stored with the plan on save.
            data.set("bizmodelId",data.getLong("bizmodel_basedata.id"));

            if (D.validityNumber(data.getString("number"))) {
                getView()
                        .showTipNotification(String.format(ResManager.loadKDString("编码%s包含非法字符，只能由字母数字和下划线组成。", "OrgStructEditPlugin_6", "epm-epml-formplugin", new Object[0]), data.getString("number")));
                return;
            }
            // Unlike the exchange-rate plan, the number must be unique across all org-structure
            // plans, with no narrower scope; edits skip the check.
            if (OperationStatus.ADDNEW == status &&
                    QueryServiceHelper.exists("epml_effarc_plan", new QFilter("number", "=", data.getString("number")).toArray())) {
                getView()
                        .showTipNotification(String.format(ResManager.loadKDString("编码已存在，请重新输入。", "OrgStructEditPlugin_7", "epm-epml-formplugin", new Object[0]), data.getString("number")));
                return;
            }
            SaveServiceHelper.save(new DynamicObject[]{data});
            // The status was captured before saving, so a new plan logs ADD and an edited plan
            // logs UPDATE, each with the number read before the save.
            if (status.equals(OperationStatus.ADDNEW)) {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView()
                        .getEntityId(), OperationTypeEnum.ADD, OperationMsgUtil.getSaveSucTipWithNumber(number));
            } else {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView()
                        .getEntityId(), OperationTypeEnum.UPDATE, OperationMsgUtil.getSaveSucTipWithNumber(number));
            }
            // The success tip is shown on the parent view because this dialog closes immediately
            // afterwards.
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OrgStructEditPlugin_8", "epm-epml-formplugin", new Object[0]));
            getView().close();
        }
    }
}
