/*
 * Default methods shared by member-mapping form plugins to drive the "app", "model", data-model,
 * field and dataset/data-subject fields of a form, all held in the form's data model. The app
 * value goes to changeAppOper, whose tuple (p1 data model selectable, p2 fields selectable, p3
 * basedata key such as "eb_dataset" or "bcm_extendsmodel") decides visibility, must-input flags
 * and which object is read or cleared. The F7 filters narrow each picker to the app or model
 * already chosen, so app must be set before model, and model before dataset or data subject.
 * initFields fills a field combo from the chosen data model's fields, using getMdModel to wrap the
 * model and its dataset or subject for that lookup.
 */
package kd.epm.epdm.formplugin.di.membermap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;

/**
 * 抽取公共方法
 */
public interface IDIMemberMappingCommon extends EpbsBaseFunction {
    /**
     * Field keys read and written on the form; the extmodel_basedata field may be absent from the
     * entity type, which is why reads of it are guarded by hasExtModel or getProperty.
     */
    String key_model = "model";
    String key_app = "app";
    String key_bizmodel_basedata = "bizmodel_basedata";
    String key_extmodel_basedata = "extmodel_basedata";

    /**
     * 获取模型
     */
    default IDataModel getDataModel() {
        return getPlugin().getView().getModel();
    }

    /**
     * Returning true suppresses the tip notifications in checkApp and checkModel; they still
     * return false, so callers are blocked silently.
     */
    default boolean isInit() {
        return false;
    }

    /**
     * 设置模型参数
     * @param event
     * @param modeltype 上级模型的类型
     * @param modelkey  上级模型的字段key
     */
    default void beforeF7SelectModel(BeforeF7SelectEvent event, String modeltype, String modelkey) {
        // The cast assumes the F7 event always comes from a BasedataEdit.
        BasedataEdit bs = (BasedataEdit) event.getSource();
        String pkey = bs.getKey();
        // Branches on the key of the field being picked; any other key leaves the event untouched.
        if (key_model.equals(pkey)) {
            //结构
            if (!checkApp()) {
                event.setCancel(true);
                return;
            }
            // The chosen app number becomes the source app of the context, whose effective app
            // types build the model filter; the context is also serialized into the "f7params"
            // custom parameter for the opened list.
            String app = (String) this.getDataModel().getValue(key_app);
            ModelF7ParamContext ctx = new ModelF7ParamContext();
            ctx.setSrcAppNum(app);
            ctx.setQueryAppTypes(Stream.of(ModelListHelper.getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));
            event.addCustomQFilter(ctx.genQFilter());
            event.getFormShowParameter().setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(ctx));
            return;
        } else if (modelkey.equals(pkey)) {
            //数据模型
            if (DISrcrangePresetEnum.Olap.getForm().equals(modeltype)) {
                // In Olap mode, data models are limited to DataStruct resources of the selected
                // model's source app and id, so a model must be chosen first.
                if (!checkModel()) {
                    event.setCancel(true);
                    return;
                }
                DynamicObject model = (DynamicObject) this.getDataModel().getValue(key_model);
                String srcappnum = model.getString("srcappnum");
                long modelId = (Long) model.getPkValue();
                event.addCustomQFilter(DataModelServiceHelper.get().getDataModelQfilterByAppModel(ResourceTypeEnum.DataStruct, srcappnum, modelId));
            } else {
                // Outside Olap mode, the "needDataEntity" custom parameter widens the list to the
                // ids of DataTable and DataEntity resources with no app or model limit; without it
                // only DataTable resources are offered.
                if (getView().getFormShowParameter().getCustomParams().containsKey("needDataEntity")) {
                    //打开实体类
                    Collection<Long> dataModelIdByAppModel = DataModelServiceHelper.get().getDataModelIdByAppModel(null, null, ResourceTypeEnum.DataTable, ResourceTypeEnum.DataEntity);
                    event.addCustomQFilter(new QFilter("id", "in", dataModelIdByAppModel));

                } else {
                    //表
                    event.addCustomQFilter(DataModelServiceHelper.get().getDataModelQfilterByAppModel(ResourceTypeEnum.DataTable, null, null));
                }
            }
            return;
        } else if (key_bizmodel_basedata.equals(pkey) || key_extmodel_basedata.equals(pkey)) {
            //数据集、数据主体
            if (!checkModel()) {
                event.setCancel(true);
                return;
            }
            // Dataset and data-subject pickers only show rows whose "model" equals the chosen
            // model's id.
            DynamicObject model = (DynamicObject) this.getDataModel().getValue(key_model);
            event.addCustomQFilter(new QFilter("model", "=", (Long) model.getPkValue()));
            return;
        }
    }

    default boolean checkApp() {
        // An empty app returns false, which makes the F7 handler cancel the selection.
        String app = (String) this.getDataModel().getValue(key_app);
        if (StringUtils.isEmpty(app)) {
            if (!isInit()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择应用。", "DIMemberMappingEditPlugin_24", "epm-epml-formplugin"));
            }
            return false;
        }
        return true;
    }

    default boolean checkModel() {
        // Any non-null model value passes; its type is not checked here.
        Object model = this.getDataModel().getValue(key_model);
        if (null == model) {
            if (!isInit()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择目标体系。", "DIMemberMappingEditPlugin_23", "epm-epml-formplugin"));
            }

            return false;
        }
        return true;
    }

    /**
     * 校验eb应用下数据集必填
     */
    default boolean checkBizModel() {
        // Unlike checkApp and checkModel this throws instead of returning false, so true is
        // returned only for a non-EB app or a chosen dataset.
        String app = (String) this.getDataModel().getValue(key_app);
        boolean isEb = DIMemberMapHelper.get().isEb(app);
        DynamicObject bizmodelbasedataDyn = (DynamicObject) this.getDataModel().getValue(key_bizmodel_basedata);
        if (isEb && null == bizmodelbasedataDyn) {
            throw new KDBizException(ResManager.loadKDString("请选择数据集。", "IDIMemberMappingCommon_1", "epm-epml-formplugin"));
        }
        return true;
    }

    /**
     * 初始来源范围
     *
     * @param modeltype
     */
    default void initModel(String modeltype) {
        initModel(modeltype, true);
    }

    default void initModel(String modeltype, boolean setMustInput) {
        // In Olap mode the app and model fields are shown and, when setMustInput is true,
        // required; in any other mode they are hidden.
        boolean isOlap = DISrcrangePresetEnum.Olap.getForm().equals(modeltype);
        this.getView().setVisible(isOlap, new String[]{key_app, key_model});
        if (setMustInput) {
            ((ComboEdit) this.getPlugin().getControl(key_app)).setMustInput(isOlap);
            ((BasedataEdit) this.getPlugin().getControl(key_model)).setMustInput(isOlap);
        }
    }

    default void initAppCombo(List<AppTypeEnum> appTypes) {
        // Each allowed app type becomes a combo item with its description as caption and its app
        // number as value.
        List<AppTypeEnum> tempappTypes = DIMemberMapHelper.get().getAppTypesByValidate(appTypes);
        ((ComboEdit) this.getPlugin().getControl(key_app)).setComboItems(
                tempappTypes.stream().map(e -> new ComboItem(new LocaleString(e.getDesc()), e.getAppNum())).collect(Collectors.toList())
        );

    }

    /**
     * 初始请求or响应来源字段值
     *
     * @param datamodelDyn
     */
    default void initFields(Object datamodelDyn) {
        // 未实现
    }

    default void initFields(Object datamodelDyn, String fieldkey, String modeltypekey) {
        ComboEdit comboEdit = ((ComboEdit) this.getPlugin().getControl(fieldkey));
        // A null data model empties the combo.
        if (Objects.isNull(datamodelDyn)) {
            comboEdit.setComboItems(null);
        } else {
            DynamicObject modelDyn = (DynamicObject) datamodelDyn;
            // The entity type name of the selected object picks where fields are read from and
            // whether getMdModel builds a model wrapper.
            long modelid = (long) modelDyn.getPkValue();
            String modelbasetype = modelDyn.getDataEntityType().getName();
            List<FieldInfo> fields = getModelFields((String) this.getDataModel().getValue(modeltypekey), modelid,
                    modelbasetype,
                    getMdModel(modelbasetype));

            List<ComboItem> list = new ArrayList<>(fields.size());
            for (FieldInfo field : fields) {
                String number = field.getNumber();
                // Caption is "number name", value is the number; a field with number "F1" and name
                // "Amount" shows "F1 Amount".
                list.add(new ComboItem(new LocaleString(number + " " + field.getName()), number));
            }
            comboEdit.setComboItems(list);
        }
        // The field value is cleared in both branches so a selection from the previous model never
        // remains.
        this.getDataModel().setValue(fieldkey, null);
    }

    /**
     * 获取模型(types 或 RquestOrOnResponse) 数据字段;
     * modeltype +  modelid + modelbasetype + mdModel
     *
     * @param modeltype
     * @param modelid
     * @param modelbasetype
     * @param epbsModel     eb时需要
     * @return
     */
    default List<FieldInfo> getModelFields(String modeltype, long modelid, String modelbasetype, MDModel epbsModel) {
        return DIMemberMapHelper.get().getDataModelFieldsNotNull(modeltype, modelid, modelbasetype, epbsModel);
    }

    /**
     * 初始字段值--用于赋值回显
     *
     * @param fieldkey
     * @param fields
     */
    default void initFieldsValue(String fieldkey, List<String> fields) {
        if (CollectionUtils.isNotEmpty(fields)) {
            // Values are comma-joined, e.g. ["a","b"] becomes "a,b"; a null or empty list leaves
            // the current value untouched.
            this.getDataModel().setValue(fieldkey, String.join(",", fields));
        }
    }

    /**
     * tuple: 1.改变来源,： 是否可以选择数据模型
     * 2.改变来源,： 是否可以选择字段
     * 3.改变来源,： 缓存key--取模型的bos标识
     */
    default Tuple<Boolean, Boolean, String> changeAppOper() {
        return DIMemberMapHelper.get().changeAppOper((String) this.getDataModel().getValue(key_app));
    }


    /**
     * 1.切换“应用” 的触发逻辑：“数据模型”、“字段”的值不可回显。
     *
     * @param keyDmmodel
     * @param keyField
     */
    default void changeApp(String keyDmmodel, String keyField) {
        // The model, data model and field are cleared before visibility is recomputed, so values
        // from the previous app are never shown again.
        this.getDataModel().setValue(key_model, null);
        this.getDataModel().setValue(keyDmmodel, null);
        this.getDataModel().setValue(keyField, null);
        setVisibleDatamodel(keyDmmodel, changeAppOper());
    }

    /**
     * 设置“数据模型”的可见性及必录，并设置扩展字段的可见性。
     */
    default void setVisibleDatamodel(String keyDmmodel, Tuple<Boolean, Boolean, String> tuple) {
        // Table mode forces the data model visible even when p1 is false; must-input always
        // follows that visibility.
        boolean dmmodelVisible = isModeltypeTable(keyDmmodel) ? true : tuple.p1;
        this.getView().setVisible(dmmodelVisible, new String[]{keyDmmodel});
        ((BasedataEdit) this.getView().getControl(keyDmmodel)).setMustInput(dmmodelVisible);
        setExtVisible(tuple.p3);
    }

    /**
     * 设置展示扩展字段。
     */
    default void setExtVisible(String basedataKey) {
        //数据集
        boolean bizmodelBasedataVisible = StringUtils.isNotEmpty(basedataKey) && basedataKey.equals("eb_dataset");
        // The dataset field is shown and required only for "eb_dataset"; the data-subject field is
        // shown only for "bcm_extendsmodel" and is never made required.
        this.getView().setVisible(bizmodelBasedataVisible, new String[]{"bizmodel_basedata"});
        ((BasedataEdit) this.getView().getControl("bizmodel_basedata")).setMustInput(bizmodelBasedataVisible);
        //数据主体
        this.getView().setVisible(StringUtils.isNotEmpty(basedataKey) && basedataKey.equals("bcm_extendsmodel"), new String[]{"extmodel_basedata"});
    }


    default void initAppAndModelValue(long modelId) {
        // The model is set by id and read back as an object to copy its srcappnum into app; if
        // that read gives null, app is cleared.
        if (IDUtils.isNotNull(modelId)) {
            this.getDataModel().setValue(key_model, modelId);
            DynamicObject model = (DynamicObject) this.getDataModel().getValue(key_model);
            this.getDataModel().setValue(key_app, null != model ? model.getString("srcappnum") : null);
        }
    }

    /**
     * 初始响应or修改来源时的数据模型字段
     *
     * @param keyDmmodel
     * @param modelInfo
     */
    default void initDataModel(String keyDmmodel, ModelInfo modelInfo) {
        //设置模型相关属性
        Tuple<Boolean, Boolean, String> tuple = this.changeAppOper();
        boolean dmmodelVisible = tuple.p1;

        // When the data model is selectable or in table mode its id is restored; otherwise the
        // stored bus-model id goes into the dataset or data subject, but only if p3 is set and
        // modelInfo carries an MDModel.
        if (dmmodelVisible || isModeltypeTable(keyDmmodel)) {
            this.getDataModel().setValue(keyDmmodel, modelInfo.getModelid());
        } else if (StringUtils.isNotEmpty(tuple.p3) && null != modelInfo.getMdModel()) {
            //返回：数据集|数据体的basedata
            setBizmodelValue(tuple.p3, modelInfo.getMdModel().getBusModelId());
        }
        setVisibleDatamodel(keyDmmodel, tuple);
    }

    /**
     * 切换体系时清空“数据模型”及数据集/数据主体，需要时重新初始字段
     *
     * @param keyDmmodel
     * @param keyField
     */
    default void changeModel(String keyDmmodel, String keyField) {
        // The dataset is cleared whenever p3 is set, and the data subject only when its property
        // exists; fields are rebuilt from the model only when p2 allows field selection.
        this.getDataModel().setValue(keyDmmodel, null);
        Tuple<Boolean, Boolean, String> tuple = changeAppOper();
        if (StringUtils.isNotEmpty(tuple.p3)) {
            this.getDataModel().setValue(key_bizmodel_basedata, null);
            if (hasExtModel()) {
                this.getDataModel().setValue(key_extmodel_basedata, null);
            }
        }
        if (tuple.p2) {
            // The one-argument initFields is empty by default, so this rebuild does nothing unless
            // an implementation overrides it.
            initFields(this.getDataModel().getValue(key_model));
        }
    }

    /**
     * 获取模型
     *
     * @param modelbasetype
     * @return
     */
    default MDModel getMdModel(String modelbasetype) {
        DynamicObject modelDyn = (DynamicObject) this.getDataModel().getValue(key_model);
        // A wrapper is built only for the "epbs_model", "eb_dataset" and "bcm_extendsmodel" entity
        // types with a model chosen; otherwise null is passed on to the field lookup.
        if (null != modelDyn && (("epbs_model".equals(modelbasetype) || "eb_dataset".equals(modelbasetype) || "bcm_extendsmodel".equals(modelbasetype)))) {
            MDModel epbsModel = new MDModel((String) this.getDataModel().getValue(key_app), (Long) modelDyn.getPkValue(), modelDyn.getString("shownumber"), null, null);
            epbsModel.setCmOrEb(true);
            setMdModelBus(modelbasetype, epbsModel);
            return epbsModel;
        }
        return null;
    }

    default void setMdModelBus(String modelbasetype, MDModel epbsModel) {
        if ("eb_dataset".equals(modelbasetype)) {
            DynamicObject bizmodelbasedataDyn = (DynamicObject) this.getDataModel().getValue(key_bizmodel_basedata);
            if (null != bizmodelbasedataDyn) {
                epbsModel.setBusModelId((Long) bizmodelbasedataDyn.getPkValue());
                epbsModel.setBusModelNumber(bizmodelbasedataDyn.getString("number"));
            }
        } else if ("bcm_extendsmodel".equals(modelbasetype)) {
            // The data-subject property is checked first because the entity type may not contain
            // that field.
            DynamicObject bizmodelbasedataDyn = null != this.getDataModel().getProperty(key_extmodel_basedata) ? (DynamicObject) this.getDataModel().getValue(key_extmodel_basedata) : null;
            if (null != bizmodelbasedataDyn) {
                epbsModel.setBusModelId((Long) bizmodelbasedataDyn.getPkValue());
                epbsModel.setBusModelNumber(bizmodelbasedataDyn.getString("number"));
            }
        }
    }

    /**
     * 获取"初始字段"的模型基础数据 (datamodel,bizmodel_basedata,extmodel_basedata)
     *
     * @param keyDmmodel
     * @return
     */
    default DynamicObject getDataModelToInitFields(String keyDmmodel) {
        Tuple<Boolean, Boolean, String> tuple = this.changeAppOper();
        // Lookup order: data model when selectable or in table mode, then the plain model when p3
        // is empty, then the dataset or data subject by p3.
        if (tuple.p1 || isModeltypeTable(keyDmmodel)) {
            return (DynamicObject) this.getDataModel().getValue(keyDmmodel);
        } else if (StringUtils.isEmpty(tuple.p3)) {
            return (DynamicObject) this.getDataModel().getValue(key_model);
        } else if ("eb_dataset".equals(tuple.p3)) {
            return (DynamicObject) this.getDataModel().getValue(key_bizmodel_basedata);
        } else if ("bcm_extendsmodel".equals(tuple.p3)) {
            // A missing or empty data-subject field falls back to the chosen model.
            if (hasExtModel() && null != this.getDataModel().getValue(key_extmodel_basedata)) {
                return (DynamicObject) this.getDataModel().getValue(key_extmodel_basedata);
            } else {
                return (DynamicObject) this.getDataModel().getValue(key_model);
            }
        }
        // Reached only when p3 is a key other than the two known ones.
        return null;
    }

    /**
     * 获取动态字段
     *
     * @param e
     */
    default void getEntityTypeCommon(GetEntityTypeEventArgs e) {
        try {
            // The original entity type is cloned so the dynamic dataset and data-subject
            // properties are added to a copy that replaces it for this form.
            MainEntityType entityType = (MainEntityType) e.getOriginalEntityType().clone();
            DIMemberMapHelper.get().setBizmodelBasedata(entityType, "bizmodel_basedata");
            DIMemberMapHelper.get().setExtmodelBasedata(entityType, "extmodel_basedata");
            e.setNewEntityType(entityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 是否读取数据表
     *
     * @param keyDmmodel
     * @return
     */
    default boolean isModeltypeTable(String keyDmmodel) {
        // Reads the field named keyDmmodel plus "type"; for "dmmodel" that is "dmmodeltype".
        return DISrcrangePresetEnum.Table.getForm().equals(this.getDataModel().getValue(keyDmmodel + "type"));
    }

    default void setBizmodelValue(String basedataKey, long bizmodelid) {
        if ("eb_dataset".equals(basedataKey)) {
            this.getDataModel().setValue(key_bizmodel_basedata, bizmodelid);
        } else if ("bcm_extendsmodel".equals(basedataKey)) {
            // The data-subject value is written only when the entity type has that property; other
            // keys write nothing.
            if (hasExtModel()) {
                this.getDataModel().setValue(key_extmodel_basedata, bizmodelid);
            }
        }
    }

    /**
     * 是否有数据主体的扩展属性。
     *
     * @return
     */
    default boolean hasExtModel() {
        // True when the form's entity type declares extmodel_basedata, which getEntityTypeCommon
        // may add.
        DynamicProperty extModelBProp = this.getDataModel().getDataEntityType().getProperty(key_extmodel_basedata);
        return null != extModelBProp ? true : false;
    }

}
