/*
 * Backs a dialog that collects the parameters of one integrated-mode variable configuration and
 * hands them back to the form that opened it. The custom param "type" selects the layout: the
 * dimension-member type shows model and dimension fields, and any other type shows only the
 * offset. The dimension is chosen through a modal lookup list of emr_dimension records, limited to
 * the chosen model's dimensions. Its name goes into the dimension field and its id into the page
 * cache under dimension_id, because OK returns that cached id. Changing the model clears both. OK
 * returns a map of offset, type and row, plus the model and dimension ids for the dimension-member
 * type.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.IMVariableConfigTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

public class IntegratedModeVariableConfigParamPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * These keys serve as field keys, page cache keys and keys of the map returned to the parent.
     * DIMENSION is also a clickable control key.
     */
    public static final String DIMENSION = "dimension";
    public static final String DIMENSION_ID = "dimension_id";
    public static final String MODEL = "model";
    public static final String MODEL_ID = "model_id";
    static final String OFFSET = "offset";
    /**
     * Used both as the form id of the dimension lookup list and as the close-callback action id,
     * so closedCallBack can match the list it opened.
     */
    static final String EMR_DIMENSION = "emr_dimension";

    @Override
    public void initialize() {
        super.initialize();
        // The dimension field gets a click listener so that clicking it opens the custom lookup
        // list in click(), with the model filter applied.
        addClickListeners("btnok",DIMENSION);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A missing "type" defaults to the empty string, which never equals the dimension-member
        // code, so the offset-only layout is shown.
        String type = getView().getFormShowParameter().getCustomParams().getOrDefault("type","").toString();

        if(IMVariableConfigTypeEnum.DimensionMember.getCode().equals(type)){
            getView().setVisible(false, "offset");
            try{
                // The casts require Long values. A param of another type throws
                // ClassCastException, which the catch below turns into an error notification.
                Long modelId = (Long)getView().getFormShowParameter().getCustomParam(MODEL_ID);
                Long dimensionId = (Long)getView().getFormShowParameter().getCustomParam(DIMENSION_ID);

                // The page cache stores strings, so the ids are concatenated with "". The
                // dimension id cached here is what OK returns even if the user never reopens the
                // picker.
                getView().getPageCache().put(MODEL_ID,modelId+"");
                getView().getPageCache().put(DIMENSION_ID,dimensionId+"");

                // Without a usable model id nothing is prefilled, and the dimension stays empty.
                if(!IDUtils.isNotNull(modelId)){
                    return;
                }
                getView().getModel().setValue(MODEL,modelId);

                // The dimension name is filled in only when the model's cache exists and contains
                // that dimension id; otherwise the field stays blank.
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                if(modelCache != null){
					DimensionBean dimensionById = modelCache.getDimensionById(dimensionId);
					if (dimensionById != null) {
						getView().getModel().setValue(DIMENSION, dimensionById.getName());
					}
                }
            }catch (Exception err){
                getView().showErrorNotification(err.getMessage());
            }

        }else {
            // The offset field takes the caller's "offset" param, or "0" when the param is absent.
            getView().setVisible(false,"model","dimension");
            getView().getModel().setValue(OFFSET,getView().getFormShowParameter().
                    getCustomParams().getOrDefault("offset","0"));

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the model field gets the F7 listener, and only when that control is on the form.
        List<BasedataEdit> controls = new ArrayList<>(0);
        if (getView().getControl(MODEL) != null) {
            controls.add(getControl(MODEL));
        }
        controls.forEach(control -> {
            control.addBeforeF7SelectListener(this);
        });
    }

    @Override
    public void click(EventObject evt)    {
        String item = ((Control)evt.getSource()).getKey();
        if (item.equals("btnok")) {

            Map<String,Object> map = new HashMap<>(0);
            // The offset is always put in the result, even for the dimension-member layout where
            // its field is hidden.
            map.put(OFFSET,getView().getModel().getValue(OFFSET));

            String row = getView().getFormShowParameter().getCustomParams().getOrDefault("row","0").toString();
            map.put("type",getView().getFormShowParameter().getCustomParams().getOrDefault("type",""));
            // A non-numeric "row" param makes parseInt throw NumberFormatException, so the dialog
            // neither returns nor closes.
            map.put("row", Integer.parseInt(row));
            String type = getView().getFormShowParameter().getCustomParams().getOrDefault("type","").toString();

            if(IMVariableConfigTypeEnum.DimensionMember.getCode().equals(type)){
                // The dimension id comes from the page cache, not from the dimension field,
                // because that field holds only the display name.
                Long modeId = (Long)getView().getModel().getValue(MODEL_ID);
                Long dimensionId = IDUtils.toLong(getView().getPageCache().get(DIMENSION_ID));

                // Each failed check shows a message and returns early, leaving the dialog open for
                // correction.
                if(IDUtils.isNull(modeId)){
                    getView().showErrorNotification(
                            ResManager.loadKDString("体系不能为空。",
                                    "IntegratedModeVariableConfigParamPlugin_1",
                                    "epm-epml-formplugin",new Object[0])
                    );
                    return;
                }
                if(IDUtils.isNull(dimensionId)){
                    getView().showErrorNotification(
                            ResManager.loadKDString("维度不能为空。",
                                    "IntegratedModeVariableConfigParamPlugin_3",
                                    "epm-epml-formplugin",new Object[0])
                    );
                    return;
                }

                map.put(MODEL,modeId);
                map.put(DIMENSION,dimensionId);
            }
            // The parent receives the map in its own close callback once the dialog closes.
            getView().returnDataToParent(map);
            getView().close();
        }else if(item.equals(DIMENSION)){
            // The picker's filter needs the model, so the picker is refused until a model is
            // chosen.
            if(Objects.isNull(getView().getModel().getValue(MODEL))){
                getView().showErrorNotification(
                        ResManager.loadKDString("体系不能为空。",
                                "IntegratedModeVariableConfigParamPlugin_1",
                                "epm-epml-formplugin",new Object[0])
                );
                return;
            }
            Long modelId = (Long)getView().getModel().getValue(MODEL_ID);
            QFilter filter = new QFilter("model","=",modelId);

            // The list is limited to the model's dimensions as held in its cache. For example,
            // model 5 with cached dimensions 10 and 20 gives model = 5 and id in (10, 20).
            filter.and(new QFilter("id","in",EpbsModelCacheHelper.get(modelId).getDimensionCollection().stream().map(BaseBean::getId).toArray(Long[]::new)));

            ListShowParameter listShowParameter = getListShowParameter(EMR_DIMENSION,filter,false);
            // 且还要选中
            String dimensionId = getView().getPageCache().get(DIMENSION_ID);
            if(StringUtils.isNotEmpty(dimensionId)){

                Long id = IDUtils.toLong(dimensionId);
                // Reopening the picker preselects the dimension chosen earlier.
                listShowParameter.setSelectedRow(id);

            }
            getView().showForm(listShowParameter);

        }
    }

    /**
     * Builds a modal single-select lookup list sized 960 by 580 pixels with the given filter. It
     * uses the form's configured F7 list form when metadata exists, otherwise the form id itself,
     * and its callback action id is the form id.
     */
    private ListShowParameter getListShowParameter(String formId,QFilter filter,boolean multiSelect) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(formId);
        listShowParameter.setLookUp(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
        listShowParameter.setFormId(formConfig == null ? formId : formConfig.getF7ListFormId());
        listShowParameter.setF7Style(0);
        listShowParameter.setMultiSelect(multiSelect);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        return listShowParameter;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((Control) beforeF7SelectEvent.getSource()).getKey();

        if (MODEL.equals(key)) {
            // Limits the model F7 to models of the apps that ModelListHelper reports as effective
            // for the EMR app. The same context is also passed serialized as the "f7params" custom
            // param.
            ModelF7ParamContext ctx = new ModelF7ParamContext();
            ctx.setSrcAppNum(AppTypeEnum.EMR.getAppNum());
            ctx.setQueryAppTypes(Stream.of(ModelListHelper.getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));
            beforeF7SelectEvent.addCustomQFilter(ctx.genQFilter());
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(ctx));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();
        if(MODEL.equals(key)){
            // A new model invalidates the dimension, so its name and cached id are cleared before the
            // base handler runs.
            getView().getModel().setValue(DIMENSION,null);
            getView().getPageCache().remove(DIMENSION_ID);
        }
        super.propertyChanged(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Results from callbacks other than the dimension lookup are ignored here.
        if(key.equals(EMR_DIMENSION)) {

            // A return value that is not a row collection, such as when the list is closed without
            // confirming, leaves the current dimension unchanged.
            if(closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {

                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                if(listSelectedRowCollection.isEmpty()){
                    return;
                }

                // Only the first selected row is used, which matches the single-select list opened
                // in click().
                getView().getModel().setValue(DIMENSION, listSelectedRowCollection.get(0).getName());
                // The primary key is stored as a string, and both the OK handler and the next
                // picker opening read it back.
                getView().getPageCache().put(DIMENSION_ID,listSelectedRowCollection.get(0).getPrimaryKeyValue()+"");
            }
        }
    }
}
