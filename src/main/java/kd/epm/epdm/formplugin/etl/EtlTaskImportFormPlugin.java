/*
 * Imports ETL task definitions from packaged resources in two steps, each driven by a form
 * operation. The parse operation decodes each main-resource row, which holds a serialized task. It
 * checks that the systems and multidimensional models the task refers to can be matched to local
 * ones, through the reference-resource rows or the EMR model cache. It also marks reference rows
 * to insert and records in the page cache the local ids to substitute, plus the status of any task
 * already stored under the same id. The btn_import operation then reloads the saved tasks, sets
 * their status, overwrites their model fields with the cached ids, saves them and initialises the
 * preset data models they use. The two steps share only page-cache entries whose keys end in the
 * task id, so parse must run before import for the substitutions to apply.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetFormHepler;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * Its only instance state is cacheTaskId; everything else passes through the page cache and the
 * two entry grids main_resources and ref_resources.
 */
public class EtlTaskImportFormPlugin extends AbstractFormPlugin {

    /**
     * The MODEL_* names hold the task's system references and the DATA_MODEL_* names its
     * multidimensional model references. Parse reads them with IDataModelUtils.getEntityValue, and
     * replacResPk overwrites them.
     */
    public static final String MODEL_TAR="modeltar";
    public static final String DATA_MODEL_TAR="datamodetar";
    public static final String MODEL_SRC="modelsrc";
    public static final String DATA_MODEL_SRC="datamodesrc";

    /**
     * Ids of the EMR business models. checkEmrBizModel fills them from the EMR model cache, and
     * for a CM target checkCmExtBizModel fills the target one from the extension-model query.
     */
    public static final String BIZ_MODEL_SRC_ID="bizmodelsrcid";
    public static final String BIZ_MODEL_TAR_ID="bizmodeltarid";

    /**
     * The page-cache keys below share their names with task fields, so replacResPk can write each
     * cached value straight back to the field of the same name. Each value is stored per task,
     * with the task id appended by taskKey.
     */
    public static final String EXT_MODEL_TAR = "extmodeltar_basedata";//管报目标前台参数缓存名

    /**
     * replacResPk sets these to the self link on each side that is a multi-datasource side.
     */
    public static final String LINK_TAR = "linktar";
    public static final String LINK_SRC = "linksrc";

    /**
     * Id of the task whose cache keys taskKey builds. Parse sets it to each row's main_res_pk and
     * replacResPk to the loaded task's id, so the two steps find each other's entries only when
     * those ids are equal.
     */
    private long cacheTaskId;

    /**
     * Example: MODEL_SRC with cacheTaskId 1001 gives "modelsrc_1001"; before the field is assigned
     * it is 0, giving "modelsrc_0".
     */
    private String taskKey(String key)
    {
        return key + "_" + cacheTaskId;
    }

    /**
     * Drops every substitution key of the current task, so values from an earlier parse cannot
     * leak into this one. The status key from getCacheKey is not among them; parse rewrites it
     * only for tasks found in the database.
     */
    private void clearTaskCache()
    {
        for (String key : new String[]{MODEL_SRC, DATA_MODEL_SRC, BIZ_MODEL_SRC_ID, MODEL_TAR,
                DATA_MODEL_TAR, BIZ_MODEL_TAR_ID, EXT_MODEL_TAR}) {
            getPageCache().remove(taskKey(key));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        getView().getFormShowParameter().setCustomParam("entityName", "epdm_etl_task");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)
    {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only these two operation keys are handled; any other operation gets just the base
        // behaviour.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ( "btn_import".equals(operateKey) ){
            doImport(afterDoOperationEventArgs);
        }else if ("parse".equals(operateKey)){
            parse();
        }
    }

    /**
     * Runs on the parse operation. Each main-resource row is checked in turn under its own cache
     * keys, and the first KDBizException aborts the whole parse. Afterwards the stored status of
     * each task that already exists with the same id is cached, so doImport can decide the new
     * status.
     */
    private void parse(){
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("main_resources");
        List<Object> mainResIDs = new ArrayList<>();
        
        try {
	        for ( DynamicObject dy : entryEntity)
	        {
	            // Keys for this task are built from main_res_pk, the id that replacResPk later
	            // expects on the saved task.
	            cacheTaskId = dy.getLong("main_res_pk");
	            clearTaskCache();
	            checkMainResource(dy);
	            ignoreImportResources();
	            mainResIDs.add(dy.getLong("main_res_pk"));
	        }
        } catch (KDBizException e) {
        	//异常时，清除解析的资源数据，防止导入异常
        	getModel().deleteEntryData("main_resources");
        	getModel().deleteEntryData("ref_resources");
        	// The exception is rethrown so the operation still reports its message. Cache keys
        	// written for rows parsed before the failure stay until the next parse clears them.
        	throw e;
        }

        if( !mainResIDs.isEmpty() ){

            // Only ids that already exist in epdm_etl_task come back, so a task new to this
            // environment gets no status entry.
            DynamicObject[] dys=BusinessDataServiceHelper.load("epdm_etl_task", "id, status", new QFilter[]{
                    new QFilter("id", "in", mainResIDs)});
            if( null != dys)
            {
                for ( DynamicObject dy : dys ){
                    getPageCache().put( getCacheKey(dy.getLong("id")), dy.getString("status") );
                }
            }
        }

    }

    //检查主要资源数据，预处理
    private void checkMainResource(DynamicObject mainResource)
    {
        // The row holds the task as GZIP-compressed Base64 JSON, and the text is trimmed before
        // decoding.
        String dataStr = GZIPUtils.unZipAndBase64(mainResource.getString("main_res_data").trim());

        // The $entityname property names the entity type to deserialize into.
        String entityName = ((JSONObject) JSON.parseObject(dataStr, JSONObject.class)).getString("$entityname");

        DynamicObject taskInfo=(DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entityName, dataStr);

        // The checks run in this order, so for an EMR relation checkEmrRelation runs last. Its
        // data model ids then replace any that the multi-datasource checks wrote under the same
        // keys.
        if ( EPDMETLTaskHelper.isMultiDsSrc(taskInfo) )
        {
            checkMultiDsSrc(taskInfo);
        }
        if (EPDMETLTaskHelper.isMultiDsTarget(taskInfo)) {
            checkMultiDsTarget(taskInfo);
        }
        if (isEmrRelation(taskInfo)) {
            checkEmrRelation(taskInfo);
        }
    }

    /**
     * Checks the source side. The system must map to a local resource through replaceByNumber. The
     * data model is resolved from the EMR model cache for an EMR source and through the reference
     * rows otherwise.
     */
    private void checkMultiDsSrc(DynamicObject taskInfo)
    {
        String checkModelMsg = ResManager.loadKDString("“%1$s”体系在“%2$s”应用中不存在，不允许导入。",
                "EtlTaskImportFormPlugin_1","epm-epml-formplugin");
        String checkDataModelMsg = ResManager.loadKDString("“%1$s”多维模型在“%2$s”应用中不存在，不允许导入。",
                "EtlTaskImportFormPlugin_2","epm-epml-formplugin");

        String appSrc = taskInfo.getString("appsrc");
        String appName = AppTypeEnum.getEnumByAppnum(appSrc).getDesc();

        //源体系
        Object modelSrcPk = IDataModelUtils.getEntityValue(taskInfo, MODEL_SRC, "id");
        replaceByNumber(modelSrcPk, checkModelMsg,appName ,MODEL_SRC);

        //源数据模型
        Object dataModelSrcPk = IDataModelUtils.getEntityValue(taskInfo, DATA_MODEL_SRC, "id");
        if (AppTypeEnum.EMR.getAppNum().equals(appSrc)) {
            checkEmrBizModel(taskInfo, dataModelSrcPk);
        }else{
            replaceByNumber(dataModelSrcPk, checkDataModelMsg,appName ,DATA_MODEL_SRC);
        }
    }

    /**
     * Works like the source check, with one more branch: a CM target is checked against the
     * extension-model table instead, and its data model pk is not looked up in the reference rows.
     */
    private void checkMultiDsTarget(DynamicObject taskInfo)
    {
        String checkModelMsg = ResManager.loadKDString("“%1$s”体系在“%2$s”应用中不存在，不允许导入。",
                "EtlTaskImportFormPlugin_1","epm-epml-formplugin");
        String checkDataModelMsg = ResManager.loadKDString("“%1$s”多维模型在“%2$s”应用中不存在，不允许导入。",
                "EtlTaskImportFormPlugin_2","epm-epml-formplugin");

        String appTar = taskInfo.getString("apptar");
        String appName = AppTypeEnum.getEnumByAppnum(appTar).getDesc();

        //目标体系
        Object modelTarPk = IDataModelUtils.getEntityValue(taskInfo, MODEL_TAR, "id");
        replaceByNumber(modelTarPk, checkModelMsg,appName ,MODEL_TAR);

        //目标数据模型
        Object dataModelTarPk = IDataModelUtils.getEntityValue(taskInfo, DATA_MODEL_TAR, "id");
        if (AppTypeEnum.EMR.getAppNum().equals(appTar)) {
            checkEmrBizModel(taskInfo, dataModelTarPk);
        }else if (AppTypeEnum.CM.getAppNum().equals(appTar)) {
            checkCmExtBizModel(taskInfo);
        }else{
            replaceByNumber(dataModelTarPk, checkDataModelMsg,appName ,DATA_MODEL_TAR);
        }
    }

    /**
     * Requires every reference row whose ref_res_pk equals the exported pk to carry a local pk.
     * When the local pk differs, it is cached under cacheKey for replacResPk. Example: exported pk
     * 100 with local pk 200 caches "200"; local pk 100 caches nothing, and the field keeps 100. A
     * null resPk, or no matching row, neither caches nor throws.
     */
    private void replaceByNumber(Object resPk, String errMsg, String appName, String cacheKey)
    {
        if ( null == resPk)
        {
            return;
        }
        String resPkStr = D.s(resPk);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("ref_resources");
        for ( int i = 0; i< entryEntity.size(); i++ )
        {
            DynamicObject dy = (DynamicObject) entryEntity.get(i);

            String refNumber = dy.getString("ref_res_number");
            String refName = dy.getString("ref_res_name");
            // The error message shows the resource name, or its number when the name is empty.
            String showName = StringUtils.isEmpty(refName)?refNumber: refName;

            if ( StringUtils.equals(dy.getString("ref_res_pk"), resPkStr))
            {
                if ( StringUtils.isEmpty(dy.getString("ref_local_res_pk")))
                {
                    throw new KDBizException(String.format(errMsg, showName, appName));
                }

                if ( ! StringUtils.equals(resPkStr, dy.getString("ref_local_res_pk")))
                {
                    //替换
                    getPageCache().put(taskKey(cacheKey), dy.getString("ref_local_res_pk"));
                }
            }
        }

    }

    /**
     *   校验管报数据模型
     *
     * @param taskInfo
     * @param resPk
     */
    private void checkEmrBizModel(DynamicObject taskInfo, Object resPk){
        // Both sides are resolved here whichever side called, so a task with an EMR source and an
        // EMR target runs this twice with the same result. Indexes 1 and 2 are the source system
        // and business model numbers, 4 and 5 the target ones. When the EMR cache has no entry for
        // a system number, nothing is cached and no error is raised.
        String[] bizModelNumArr = getBizModelNumArr(taskInfo);
        if(StringUtils.isNotBlank(bizModelNumArr[2])){
            //源
            String showNumberSrc = bizModelNumArr[1];
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(showNumberSrc, AppTypeEnum.EMR.getAppNum());
            if(epbsModelCache != null){
                BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModelNumArr[2]);
                // The data model id and the business model id are both kept, for the DATA_MODEL_*
                // field and the BIZ_MODEL_*_ID field.
                getPageCache().put(taskKey(DATA_MODEL_SRC), D.s(bizModelBean.getDataModelId()) );
                getPageCache().put(taskKey(BIZ_MODEL_SRC_ID), D.s(bizModelBean.getId()) );
            }
        }
        if(StringUtils.isNotBlank(bizModelNumArr[5])){
            String showNumberTar = bizModelNumArr[4];
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(showNumberTar, AppTypeEnum.EMR.getAppNum());
            if(epbsModelCache != null){
                BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModelNumArr[5]);
                getPageCache().put(taskKey(DATA_MODEL_TAR), D.s(bizModelBean.getDataModelId()) );
                getPageCache().put(taskKey(BIZ_MODEL_TAR_ID), D.s(bizModelBean.getId()) );
            }
        }

        // Marks the reference rows of the exported data model pk as INSERT, and through
        // updateImportingOperation also its presets.
        updateImportingOperation(resPk);
    }

    /**
     * Splits show_srcmodel into six comma-separated parts, e.g. "A,S1,B1,A,S2,B2" into indexes 0
     * to 5. String.split drops trailing empty parts, so "A,S1,B1,,," yields three parts and is
     * rejected.
     */
    private String[] getBizModelNumArr(DynamicObject taskInfo) {
        String showBizModelNum = taskInfo.getString("show_srcmodel");
        if (StringUtils.isEmpty(showBizModelNum)) {
            throw  new KDBizException(ResManager.loadKDString("多维模型编码为空。", "EtlTaskImportFormPlugin_4", "epm-epml-formplugin", new Object[0]));
        }
        String[] bizModelNumArr = showBizModelNum.split(",");
        if(bizModelNumArr.length != 6){
            throw  new KDBizException(ResManager.loadKDString("多维模型编码为空。", "EtlTaskImportFormPlugin_4", "epm-epml-formplugin", new Object[0]));
        }
        return bizModelNumArr;
    }

    /**
     * 校验管报拓展模型是否存在
     * @param taskInfo
     */
    private void checkCmExtBizModel(DynamicObject taskInfo){
        //获取目标
        long bizModelTarId = taskInfo.getLong("bizmodeltarid");
        // A task without a positive target business model id skips this check entirely.
        if (bizModelTarId <= 0L) {
            return;
        }
        // The extension model is matched by number, taken from the sixth part of show_srcmodel.
        String[] bizModelNumArr = getBizModelNumArr(taskInfo);
        DynamicObject extBizModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number", new QFilter[]{new QFilter("number", "=", bizModelNumArr[5])});
        if(extBizModel == null){
            String extModelTarCheckMsg = ResManager.loadKDString("“%1$s”拓展模型在“%2$s”应用中不存在，不允许导入。",
                    "EtlTaskImportFormPlugin_6","epm-epml-formplugin");
            throw new KDBizException(String.format(extModelTarCheckMsg, bizModelNumArr[5], AppTypeEnum.CM.getDesc()));
        }else{
            // Written under the same key as BIZ_MODEL_TAR_ID, so replacResPk puts the local
            // extension model id into the bizmodeltarid field.
            getPageCache().put(taskKey("bizmodeltarid"), D.s(extBizModel.getLong("id")));
        }
    }

    /**
     * Only called after isEmrRelation has accepted the same six-part value, so this length check
     * cannot fail on that path. Each side whose type part is EMR_REL is resolved separately, with
     * its own data model field.
     */
    private void checkEmrRelation(DynamicObject taskInfo) {
        String showBizModelNum = taskInfo.getString("show_srcmodel");
        String[] bizModelNumArr = showBizModelNum.split(",");
        if(bizModelNumArr.length != 6){
            throw  new KDBizException(ResManager.loadKDString("导入文件格式不正确（管报关系模型）。",
                    "EtlTaskImportFormPlugin_5","epm-epml-formplugin"));
        }

        if("EMR_REL".equals(bizModelNumArr[0])){
            //源体系
            String modelSrc = bizModelNumArr[1];
            //源多维模型
            String bizModelSrc = bizModelNumArr[2];
            updateEmrRealtion(taskInfo, modelSrc, bizModelSrc, DATA_MODEL_SRC);
        }
        if("EMR_REL".equals(bizModelNumArr[3])){
            //目标体系
            String modelTar = bizModelNumArr[4];
            //目标多维模型
            String bizModelTar = bizModelNumArr[5];
            updateEmrRealtion(taskInfo, modelTar, bizModelTar, DATA_MODEL_TAR);
        }
    }

    /**
     * Unlike checkEmrBizModel, a missing EMR cache for the system number is an error here, and
     * only the data model id is cached, not the business model id.
     */
    private void updateEmrRealtion(DynamicObject taskInfo, String modelNumber, String bizModelNumber, String dataModelLabel) {
        //获取管报指定体系的关系模型数据
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelNumber, AppTypeEnum.EMR.getAppNum());
        if (epbsModelCache != null) {
            BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModelNumber);
            // The cached value is an EMR data model id; replacResPk later maps it to its main id
            // with getDataModelResMainIdMap.
            getPageCache().put(taskKey(dataModelLabel), D.s(bizModelBean.getDataModelId()));
            updateImportingOperation(IDataModelUtils.getEntityValue(taskInfo, dataModelLabel, "id"));
            //校验关系模型对应版本
            String dataModelNumber = D.s(IDataModelUtils.getEntityValue(taskInfo, dataModelLabel, "number"));
            // The part before the first "@" is a base model number, e.g. "RM01@2" gives "RM01",
            // and reference rows with that number are marked as well.
            if(StringUtils.isNotEmpty(dataModelNumber) && dataModelNumber.contains("@")){
                updateImportingOperationByNumber(dataModelNumber.substring(0, dataModelNumber.indexOf("@")));
            }
        } else {
            String msg = ResManager.loadKDString("“%1$s”体系在“%2$s”应用中不存在，不允许导入。",
                    "EtlTaskImportFormPlugin_1","epm-epml-formplugin");
            throw new KDBizException(String.format(msg, modelNumber, AppTypeEnum.EMR.getDesc()));
        }
    }

    /**
     * 按编码将对应的引用资源标记为导入
     *
     * @param resNumber
     */
    private void updateImportingOperationByNumber(String resNumber)
    {
        // Each row with that number is passed on by its own pk, so several rows sharing a number
        // are all marked.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("ref_resources");
        for ( DynamicObject dy : entryEntity )
        {
            if ( StringUtils.equals(dy.getString("ref_res_number"), resNumber) )
            {
                updateImportingOperation(dy.getString("ref_res_pk"));
            }
        }
    }

    /**
     * Marks each reference row with the given pk as INSERT. When such a row is a data model, the
     * presets tied to it are marked too, through checkModelFields. A null pk does nothing.
     */
    private void updateImportingOperation(Object resPk)
    {
        if ( null == resPk){
            return;
        }
        String resPkStr = D.s(resPk);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("ref_resources");
        for ( int i=0; i< entryEntity.size(); i++ )
        {
            DynamicObject dy = (DynamicObject) entryEntity.get(i);
            if ( StringUtils.equals(dy.getString("ref_res_pk"), resPkStr))
            {
                getModel().setValue("ref_importing_operation", "INSERT", i);
                if( dy.getString("ref_res_type").startsWith( EpdmDatamodelEnum.getFormId()) )
                {
                    checkModelFields( resPkStr );
                }
            }
        }

        // The view is refreshed on every call, including each call made from
        // updateImportingOperationByNumber.
        getView().updateView();
    }

    /**
     * Decodes each preset reference row the same way as a main resource. A preset whose mainmodel
     * id equals mainModelId is marked INSERT, so the presets of a data model in the package are
     * inserted together with it.
     */
    private void checkModelFields(String mainModelId)
    {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("ref_resources");
        for ( int i=0; i< entryEntity.size(); i++ )
        {
            DynamicObject dy = (DynamicObject) entryEntity.get(i);
            if( dy.getString("ref_res_type").startsWith( EpdmDmPresetEnum.getFormId()) )
            {
                String dataStr = GZIPUtils.unZipAndBase64(dy.getString("ref_res_data").trim());

                String entityName = ((JSONObject) JSON.parseObject(dataStr, JSONObject.class)).getString("$entityname");
                DynamicObject preset=(DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entityName, dataStr);
                if ( StringUtils.equals(mainModelId,D.s(
                        IDataModelUtils.getEntityValue(preset, EpdmDmPresetEnum.mainmodel.s(), "id") ) ))
                {
                    getModel().setValue("ref_importing_operation", "INSERT", i);
                }
            }
        }

        getView().updateView();
    }

    /***
     *  不想导入的资源中
     */
    private void ignoreImportResources()
    {
        // Resource types in this list are matched by the part of ref_res_type before "(", e.g.
        // "epbs_datasource(x)" gives epbs_datasource, and matching rows are set to INSERT. Types
        // without "(" are left as they are.
        List<String> ignoreRes = Lists.newArrayList("epbs_datasource");

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("ref_resources");
        for ( int i=0; i< entryEntity.size(); i++ )
        {
            DynamicObject dy = (DynamicObject) entryEntity.get(i);
            String resType = dy.getString("ref_res_type");
            if ( StringUtils.isNotEmpty( resType ) && resType.contains("("))
            {
                String resTypeNumber = resType.substring(0 , resType.indexOf("("));
                if( ignoreRes.contains(resTypeNumber)){
                    getModel().setValue("ref_importing_operation", "INSERT", i);
                }
            }
        }
        getView().updateView();
    }

    /**
     * 获取缓存KEY值
     * @param id
     * @return
     */
    private String getCacheKey(long id)
    {
        // Status keys hold one entry per task id, and clearTaskCache does not remove them.
        return "IMPT_TASK_" + id;
    }

    /**
     * Runs after btn_import has saved the tasks. It reloads them by the ids the operation reports
     * as successful, adjusts them and saves them a second time.
     */
    private void doImport(AfterDoOperationEventArgs afterDoOperationEventArgs)
    {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();

        // List.remove(null) removes only the first null entry.
        successPkIds.remove(null);

        DynamicObject[] dys = BusinessDataServiceHelper.load( successPkIds.toArray(), MetadataServiceHelper.getDataEntityType("epdm_etl_task") );

        Set<Long> modelIDs = new HashSet<>();
        Set<Long> resMainIds = new HashSet<>(8);
        for (DynamicObject dy : dys)
        {
            // Example: a task that already existed with a status other than draft, which
            // numberExists accepts, becomes to-be-deployed; a cached draft status gives draft.
            String status = getPageCache().get( getCacheKey( dy.getLong("id")));
            status =  ETLStatusEnum.numberExists(status) && !ETLStatusEnum.Draft.getNumber().equals(status)?
                    ETLStatusEnum.ToBeDeployed.getNumber() : ETLStatusEnum.Draft.getNumber();
            dy.set("status", status );

            // These ids are read before replacResPk runs, so they are the ones on the saved task,
            // not the cached substitutes.
            DynamicObject model = dy.getDynamicObject(DATA_MODEL_SRC);
            // Voucher and balance presets also get their table models updated after saving.
            if( null != model &&
                    ( DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(model.getLong("id")) ||
                            DataModelPresetEnum.T_EPM_BALANCE.getId().equals(model.getLong("id")) ) ){
                modelIDs.add(model.getLong("id"));
            }
            if( null != model ){
                // Each source and target data model id is collected for preset initialisation.
                resMainIds.add(model.getLong("id"));
            }
            model = dy.getDynamicObject(DATA_MODEL_TAR);
            if( null != model &&
              ( DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(model.getLong("id")) ||
                    DataModelPresetEnum.T_EPM_BALANCE.getId().equals(model.getLong("id")) ) ){
                modelIDs.add(model.getLong("id"));
            }

            if( null != model ){
                resMainIds.add(model.getLong("id"));
            }
            replacResPk(dy);
        }

        // The tasks are stored with their new status and substituted references before the data
        // models they use are initialised.
        SaveServiceHelper.save( dys );
        // Maps each collected data model id to its main id; the HashSet keeps each main id once,
        // even when several models share it.
        Map<Long, Long> mainModelMap = DataModelPresetHelper.getDataModelMainIdMap(resMainIds);

        DataModelPresetFormHepler.initImportDataModel( new HashSet<>(mainModelMap.values()));

        //更新凭证余额
        for ( Long id : modelIDs ){
            // Runs once per distinct voucher or balance preset id, after initialisation.
            DataModelPresetFormHepler.updateTableModel( id );
        }

    }

    //多维目以指定，需要替换
    private void replacResPk(DynamicObject taskInfo)
    {
        // Switches the cache keys to this task's id, which matches the main_res_pk used during
        // parse. Each cached value replaces the field of the same name only when present, so a
        // field keeps its exported reference when parse cached nothing.
        cacheTaskId = taskInfo.getLong("id");
        if ( EPDMETLTaskHelper.isMultiDsSrc( taskInfo )) {
            //标识自体系
            taskInfo.set(LINK_SRC, EPDMConstant.getSelfLink(true));
            //替换保存已经存在的id
            //源体系
            if(getPageCache().get(taskKey(MODEL_SRC)) != null)
                taskInfo.set(MODEL_SRC, getPageCache().get(taskKey(MODEL_SRC)));
            //源多维模型
            if(getPageCache().get(taskKey(DATA_MODEL_SRC)) != null)
                taskInfo.set(DATA_MODEL_SRC, getPageCache().get(taskKey(DATA_MODEL_SRC)));
            //源管报模型
            if(getPageCache().get(taskKey(BIZ_MODEL_SRC_ID)) != null)
                taskInfo.set(BIZ_MODEL_SRC_ID, getPageCache().get(taskKey(BIZ_MODEL_SRC_ID)));
        }

        if (EPDMETLTaskHelper.isMultiDsTarget(taskInfo))
        {
            taskInfo.set(LINK_TAR, EPDMConstant.getSelfLink(true));

            //目标体系
            if(getPageCache().get(taskKey(MODEL_TAR)) != null)
                taskInfo.set(MODEL_TAR, getPageCache().get(taskKey(MODEL_TAR)));

            //目标多维模型
            if(getPageCache().get(taskKey(DATA_MODEL_TAR)) != null)
                taskInfo.set(DATA_MODEL_TAR, getPageCache().get(taskKey(DATA_MODEL_TAR)));

            //目标管报模型
            if(getPageCache().get(taskKey(BIZ_MODEL_TAR_ID)) != null)
                taskInfo.set(BIZ_MODEL_TAR_ID, getPageCache().get(taskKey(BIZ_MODEL_TAR_ID)));

            //目标拓展模型（管报）
            if(getPageCache().get(taskKey(EXT_MODEL_TAR)) != null)
                taskInfo.set(EXT_MODEL_TAR, getPageCache().get(taskKey(EXT_MODEL_TAR)));

        }

        // For an EMR relation, the cached data model ids are mapped to their main ids before being
        // set. If the map has no entry for an id, Map.get yields null and the field is set to
        // null.
        if (isEmrRelation(taskInfo)) {
            if(getPageCache().get(taskKey(DATA_MODEL_SRC)) != null){
                Map<Long, Long> idMap = DataModelPresetHelper.getDataModelResMainIdMap(Lists.newArrayList(D.l(getPageCache().get(taskKey(DATA_MODEL_SRC)))));
                taskInfo.set(DATA_MODEL_SRC, idMap.get(D.l(getPageCache().get(taskKey(DATA_MODEL_SRC)))));
            }
            if(getPageCache().get(taskKey(DATA_MODEL_TAR)) != null){
                Map<Long, Long> idMap = DataModelPresetHelper.getDataModelResMainIdMap(Lists.newArrayList(D.l(getPageCache().get(taskKey(DATA_MODEL_TAR)))));
                taskInfo.set(DATA_MODEL_TAR, idMap.get(D.l(getPageCache().get(taskKey(DATA_MODEL_TAR)))));
            }
        }
    }

    // show_srcmodel : 源类型,源体系编码,源多维模型编码,目标类型,目标体系编码,目标多维模型编码
    private boolean isEmrRelation(DynamicObject taskInfo) {
        // True only when show_srcmodel has exactly six comma parts and the source type (index 0)
        // or the target type (index 3) is EMR_REL. A blank value or a different part count gives
        // false rather than an error.
        String showBizModelNum = taskInfo.getString("show_srcmodel");
        if (StringUtils.isNotBlank(showBizModelNum)) {
            String[] modelArray = showBizModelNum.split(",");
            if (modelArray.length == 6) {
                return "EMR_REL".equals(modelArray[0]) || "EMR_REL".equals(modelArray[3]);
            }
        }
        return false;
    }

}
