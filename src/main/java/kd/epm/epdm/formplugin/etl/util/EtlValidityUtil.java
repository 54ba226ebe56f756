/*
 * Fills default settings and checks the settings of an ETL task, which is held either as a live
 * form data model or as a loaded task object, and turns each failure into a localized message.
 * validityTab maps a step index from 0 to 3 to one of four step checks. Each step check writes a
 * pass flag into the caller's stepValidity array at that index and returns the message string it
 * was given, with any new text appended, so sub-checks are chained by passing the string along.
 * The helpers getObjectValue, getDynamicObjectCollection, modeValueValidity and entityValidity
 * hide the difference between IDataModel and DynamicObject input. setDefValue fills blank fields
 * before the checks run, and deleteMappingCheck decides whether selected rows of the mapping grid
 * may be removed.
 */
package kd.epm.epdm.formplugin.etl.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * All members are static and the class has no fields, so the only shared state is the stepValidity
 * array and the message string that callers pass in and receive back.
 */
public class EtlValidityUtil {

    //设置默认值
    public static void setDefValue(IDataModel model) {

        // Each field is written only when it is blank or its D.i value is below 1, so values the
        // user has already entered are kept. For example, a batch_size of 50 stays 50, while a
        // batch_size of 0 is replaced by 1.
        if(StringUtils.isEmpty(D.s(model.getValue("data_action")))){
            //数据操作，默认_SAVE
            model.setValue("data_action", "_SAVE");
        }

        //默认手动执行
        if(StringUtils.isEmpty(D.s(model.getValue("run_type")))){
            model.setValue("run_type", "manual");
        }

        //导入模式
        if(StringUtils.isEmpty(D.s(model.getValue("importmode")))){
            model.setValue("importmode", "1");
        }

        if(D.i(model.getValue("batch_size"))<1){
            //批量大小  =1
            model.setValue("batch_size", D.i(1));
        }

        if(D.i(model.getValue("timeout"))<1){
            //超时时间
            model.setValue("timeout", D.i(3));
        }

        if(D.i(model.getValue("max_threads"))<1){
            //最大线程数   =1
            model.setValue("max_threads", D.i(1));
        }

        if(D.i(model.getValue("work_area_size"))<1){
            //工作区大小
            model.setValue("work_area_size", D.i(300));
        }

        if(D.i(model.getValue("checkpoint"))<1){
            //检查点
            model.setValue("checkpoint", D.i(30));
        }

        // Unlike the other fields, log_level is read with a direct String cast instead of through
        // D.s.
        if(StringUtils.isEmpty((String)model.getValue("log_level"))){
            //日志级别
            model.setValue("log_level", "ERROR");
        }

        if(D.i(model.getValue("batchscpt_size"))<1){
            //前置脚本批量处理大小  =300
            model.setValue("batchscpt_size", D.i(300));
        }

        // A default connection is set only for multidimensional sources and for multidimensional
        // or entity targets, and only when no link is chosen yet. Other task types keep a null
        // link, which the step checks later report as a missing connection.
        if (EPDMETLTaskHelper.isMultiDsSrc(model) && model.getValue("linksrc") == null) {
            //默认连接
            model.setValue("linksrc",EPDMConstant.getSelfLink(true));
        }
        if ((EPDMETLTaskHelper.isMultiDsTarget(model)||EPDMETLTaskHelper.isEntriesTarget(model)) && model.getValue("linktar") == null) {
            //默认连接
            model.setValue("linktar",EPDMConstant.getSelfLink(true));
        }

        //目标为实体或者BCM扩展时，默认应用类型为CM
        if((EPDMETLTaskHelper.isEntriesTarget(model)||EPDMETLTaskHelper.isBcmExtTarget(model))
                && StringUtils.isEmpty(D.s(model.getValue("apptar")))){
            // An application already chosen for an entity or BCM-extension target is kept. Only a
            // blank apptar is set to the CM application number.
            model.setValue("apptar", AppTypeEnum.CM.getAppNum());
        }

    }

    //目标字段与字段映射一致性校验
    public static String validityTarAndMaping(Object object) {
        // Accepts either the form model or a loaded task. For any other input both collections
        // stay null, the comparison is skipped and an empty string is returned.
        DynamicObjectCollection tarFields = null;
        DynamicObjectCollection mappingEntries = null;
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            tarFields = model.getEntryEntity("tar_fields");
            mappingEntries = model.getEntryEntity("mapping_entries");
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            tarFields = dy.getDynamicObjectCollection("tar_fields");
            mappingEntries = dy.getDynamicObjectCollection("mapping_entries");
        }
        StringBuilder validityMsg = new StringBuilder();

        if (null != tarFields && null != mappingEntries) {
            List<String> tarFieldList = tarFields.stream().map(o -> o.getString("field_name_tar")).collect(Collectors.toList());
            List<String> mappingList = mappingEntries.stream().map(o -> o.getString("tar_column")).collect(Collectors.toList());
            // A tar_column value can hold several comma-separated target names, so every mapping
            // value is split before lookup. For example, mappings "A,B" and "C" give the list A,
            // B, C, so target fields A, B and C all count as mapped.
            List<String> mappingListSplit = mappingList.stream().map(o -> o.split(",")).flatMap(o -> Lists.newArrayList(o).stream()).collect(Collectors.toList());
            //未做字段映射
            List<String> notMapping = new ArrayList<>(10);

            // Every target field must appear in some mapping. On the first failure the unmapped
            // names are joined with the enumeration comma and returned at once, so the reverse
            // check below does not run.
            for (String tarField : tarFieldList) {
                if (!mappingListSplit.contains(tarField)) {
                    notMapping.add(tarField);
                }
            }
            if (!notMapping.isEmpty()) {
                validityMsg.append(String.format(ResManager.loadKDString("%s未做字段映射。", "EtlValidityUtil_1", "epm-epml-formplugin", new Object[0]), String.join("、", notMapping)));
                return validityMsg.toString();
            }
            // Multidimensional targets skip this reverse check. The check uses the unsplit
            // mappingList, so each whole tar_column value must equal a target field name to pass.
            if (!EPDMETLTaskHelper.isMultiDsTarget(object)) {
                //目标字段不存在
                List<String> notTar = new ArrayList<>(10);
                for (String tarField : mappingList) {
                    if (!tarFieldList.contains(tarField)) {
                        notTar.add(tarField);
                    }
                }
                if (!notTar.isEmpty()) {
                    validityMsg.append(String.format(ResManager.loadKDString("清洗加工-字段映射中配置的目标字段：%s" +
                            "在目标-目标字段中不存在。", "EtlValidityUtil_2", "epm-epml-formplugin", new Object[0]), String.join("、", notTar)));
                }
            }
        }
        return validityMsg.toString();
    }

    //校验各项步骤是否完整
    public static String validityTab(Object object, int idx, Boolean[] stepValidity) {
        String validityMsg = "";
        switch (idx) {
            case 0:
                //数据来源
                validityMsg = validityStep1(object, idx, stepValidity, validityMsg);
                break;
            case 1:
                //数据目标
                validityMsg = validityStep2(object, idx, stepValidity, validityMsg);
                break;
            case 2:
                //清洗加工
                validityMsg = validityStep3(object, idx, stepValidity, validityMsg);
                break;
            case 3:
                //启动方案
                validityMsg = validityStep4(object, idx, stepValidity, validityMsg);
                break;
        }
        return validityMsg;
    }

    /**
     * 数据来源
     */
    public static String validityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // This first assignment replaces whatever flag the slot held. Every later failure in this
        // step only sets the slot to false, so once false it stays false for the rest of the call.
        stepValidity[idx] = modeValueValidity(object, "linksrc", "number");
        if (!stepValidity[idx]) {
            validityMsg += ResManager.loadKDString("来源：连接配置不能为空。", "EtlValidityUtil_4", "epm-epml-formplugin", new Object[0]);
        }
        // Exactly one of the three source branches runs. A script query takes precedence over a
        // multidimensional source, and any other source is treated as a model source that needs a
        // model code, non-empty result fields and field names that exist in the model.
        if (DataQueryUtil.isScriptQuery(object)) {
            //脚本查询
            validityMsg = scriptQueryValidityStep1(object, idx, stepValidity, validityMsg);
        } else if (EPDMETLTaskHelper.isMultiDsSrc(object)) {
            //多维数据源
            validityMsg = multiDsValidityStep1(object, idx, stepValidity, validityMsg);
        } else {
            //模型
            if (!modeValueValidity(object, "datamodesrc", "number")) {
                validityMsg += ResManager.loadKDString("来源：模型编码不能为空。", "EtlValidityUtil_8", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }

            if (!entityValidity(object, "result_fields", "field_name")) {
                validityMsg += ResManager.loadKDString("来源：取数字段不能为空。", "EtlValidityUtil_9", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
            // This check looks up field names in the chosen source model. It returns the message
            // unchanged when no model is chosen, because the missing model code has already been
            // reported above.
            validityMsg = fieldExistValidityStep1(object, idx, stepValidity, validityMsg);
        }
        // The entity-source and multidimensional-target checks run after the source branch and add
        // to its result, so one source can collect messages from both.
        if (EPDMETLTaskHelper.isEntitySrc(object)) {
            //实体视图源
            validityMsg = entitySrcValidityStep1(object, idx, stepValidity, validityMsg);
        }
        if (EPDMETLTaskHelper.isMultiDsTarget(object)) {
            //实时同步多维模型/BIM
            validityMsg = multiDsTargetValidityStep1(object, idx, stepValidity, validityMsg);
        }
        return validityMsg;
    }

    /**
     * 数据目标
     */
    public static String validityStep2(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // The two-argument modeValueValidity only tests data_action for non-null on a model or
        // task object, so any chosen value passes.
        stepValidity[idx] = modeValueValidity(object, "data_action");
        if (!stepValidity[idx]) {
            validityMsg += ResManager.loadKDString("目标：请选择数据操作。", "EtlValidityUtil_12", "epm-epml-formplugin", new Object[0]);
        }
        // The batch size is checked on every target type. This repeats the floor that setDefValue
        // applies, for tasks that are saved without passing through the defaults.
        int batchSize = D.i(getObjectValue(object, "batch_size"));
        if (batchSize < 1) {
            validityMsg += ResManager.loadKDString("目标：批量大小应大于等于1。", "EtlValidityUtil_13", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }
        // A multidimensional target needs target fields, an application and a model, but has no
        // connection or candidate-key check. Every other target needs at least one candidate key,
        // a target connection and, unless it is an entity target, a target model code.
        if (EPDMETLTaskHelper.isMultiDsTarget(object)) {
            //实时同步多维模型/BIM
            if (!entityValidity(object, "tar_fields", "field_name_tar")) {
                validityMsg += ResManager.loadKDString("目标：目标字段不能为空。", "EtlValidityUtil_14", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }

            if (!modeValueValidity(object, "apptar")) {
                validityMsg += ResManager.loadKDString("目标：应用不能为空。", "EtlValidityUtil_44", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
            if (!modeValueValidity(object, "modeltar")) {
                validityMsg += ResManager.loadKDString("目标：体系不能为空。", "EtlValidityUtil_45", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
        } else {
            if (!entityValidity(object, "tar_fields", "field_name_tar")) {
                validityMsg += ResManager.loadKDString("目标：目标字段不能为空。", "EtlValidityUtil_14", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            } else {
                // 目标字段中至少需要一个候选键
                DynamicObjectCollection tarFields = null;
                if (object instanceof IDataModel) {
                    IDataModel model = (IDataModel) object;
                    tarFields = model.getEntryEntity("tar_fields");
                } else if (object instanceof DynamicObject) {
                    DynamicObject dy = (DynamicObject) object;
                    tarFields = dy.getDynamicObjectCollection("tar_fields");
                }
                // The loop stops at the first row flagged is_candidate_key. A single flagged row
                // is enough, and several flagged rows are allowed.
                boolean hasCandidateKey = false;
                if (null != tarFields) {
                    for (DynamicObject obj : tarFields) {
                        if (obj.getBoolean("is_candidate_key")) {
                            hasCandidateKey = true;
                            break;
                        }
                    }
                }
                if (!hasCandidateKey) {
                    validityMsg += ResManager.loadKDString("保存失败：目标配置页面必须指定一个/多个目标字段作为候选键。", "EtlValidityUtil_15", "epm-epml-formplugin", new Object[0]);
                    stepValidity[idx] = false;
                }
            }
            if (!modeValueValidity(object, "linktar", "number")) {
                validityMsg += ResManager.loadKDString("目标：连接配置不能为空。", "EtlValidityUtil_10", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
            //类型为实体时，无需填写模型编码
            if (!modeValueValidity(object, "datamodetar", "number") && !EPDMETLTaskHelper.isEntriesTarget(object)) {
                validityMsg += ResManager.loadKDString("目标：模型编码不能为空。", "EtlValidityUtil_11", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
        }
        return validityMsg;
    }

    /**
     * 清洗加工
     */
    public static String validityStep3(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // The comma in "src_column,fixed_value" tells entityValidity to accept either column.
        // Every counted mapping row therefore needs a tar_column and at least one of src_column or
        // fixed_value, and an empty mapping table fails.
        stepValidity[idx] = entityValidity(object, "mapping_entries", "tar_column", "src_column,fixed_value");
        if (!stepValidity[idx]) {
            validityMsg += ResManager.loadKDString("清洗加工：字段映射配置不完整。", "EtlValidityUtil_16", "epm-epml-formplugin", new Object[0]);
        }
        // The timeout is required only when a default script is set. On the model and task paths
        // this is a non-null test, so a timeout of 0 still passes here.
        if (modeValueValidity(object, "default_script") && !modeValueValidity(object, "timeout")) {
            validityMsg += ResManager.loadKDString("清洗加工：脚本执行超时配置错误。", "EtlValidityUtil_17", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }
        // Multidimensional targets get the mapping-type and priority checks, while every other
        // target gets the aggregation check. After either one, both column-existence checks run.
        if (EPDMETLTaskHelper.isMultiDsTarget(object)) {
            validityMsg = multiDsTargetValidityStep3(object, idx, stepValidity, validityMsg);
        } else {
            //聚合字段校验
            validityMsg = tarTableAggrFieldsValidity(object, idx, stepValidity, validityMsg);
        }
        //源字段与目标字段校验
        validityMsg = srcColumnExistValidityStep3(object, idx, stepValidity, validityMsg);
        validityMsg = tarColumnExistValidityStep3(object, idx, stepValidity, validityMsg);
        return validityMsg;
    }

    /**
     * 启动方案
     */
    public static String validityStep4(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // The two-argument modeValueValidity only tests for non-null here, so a thread count or
        // work area size of 0 passes this step. setDefValue is what raises such values to at least
        // 1.
        stepValidity[idx] = modeValueValidity(object, "max_threads");
        if (!stepValidity[idx]) {
            validityMsg += ResManager.loadKDString("启动方案：最大线程数配置错误。", "EtlValidityUtil_18", "epm-epml-formplugin", new Object[0]);
        }
        if (!modeValueValidity(object, "work_area_size")) {
            validityMsg += ResManager.loadKDString("启动方案：工作区大小配置错误。", "EtlValidityUtil_19", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }
        String runType = D.s(getObjectValue(object, "run_type"));
        // An execution plan is required only when run_type is "scheduled". The manual run type
        // that setDefValue sets needs no plan.
        if ("scheduled".equals(runType) && !modeValueValidity(object, "schedule")) {
            validityMsg += ResManager.loadKDString("启动方案：执行计划配置错误。", "EtlValidityUtil_20", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }
        // Only the exact value 0, after trimming, is rejected. A list such as 5,15,30 or any other
        // non-empty text passes here, and a blank interval is not checked.
        String retryInterval = D.s(getObjectValue(object, "retry_interval"));
        if (!StringUtils.isEmpty(retryInterval)) {
            if ("0".equals(retryInterval.trim())) {
                validityMsg += ResManager.loadKDString("重试间隔（分钟）：不能为0，如果需要分别指定各次重试的延时，使用逗号分隔。例如：5，15，30。", "EtlValidityUtil_22", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
        }
        // The parameter-binding checks run last and can only add messages or set the flag to
        // false. They never set it back to true.
        validityMsg = paramValidityStep4(object, idx, stepValidity, validityMsg);
        return validityMsg;
    }

    //数据来源 校验webapi、查询脚本、时间戳字段
    public static String scriptQueryValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // A script-query source needs a WebAPI whose number is filled, a query script and a
        // timestamp field. Each missing item adds its own message.
        if (!modeValueValidity(object, "webapi", "number")) {
            validityMsg += ResManager.loadKDString("来源：WebAPI不能为空。", "EtlValidityUtil_3", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }
        if (!modeValueValidity(object, "query_script")) {
            validityMsg += ResManager.loadKDString("来源：数据查询脚本不能为空。", "EtlValidityUtil_5", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }

        // The membership test runs only when a timestamp field is set, so an empty field yields
        // one message and not two.
        if (!modeValueValidity(object, "ts_field")) {
            validityMsg += ResManager.loadKDString("来源：时间戳字段不能为空。", "EtlValidityUtil_6", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        } else {
            // modelValueInEntityValidity reads the form model or a loaded task and returns false
            // for any other input.
            if (!modelValueInEntityValidity(object, "ts_field", "api_result", "result_field_name")) {
                validityMsg += ResManager.loadKDString("时间戳字段不在结果字段中。", "EtlValidityUtil_7", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
        }
        return validityMsg;
    }

    //数据来源 校验多维库通道查询参数、维度信息、应用、模型
    public static String multiDsValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {

        // The single-argument entityValidity only requires at least one row in api_param and in
        // api_result, without checking any column.
        if (!entityValidity(object, "api_param")) {
            validityMsg += ResManager.loadKDString("来源：查询参数不能为空。", "EtlValidityUtil_37", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }
        if (!entityValidity(object, "api_result")) {
            validityMsg += ResManager.loadKDString("来源：维度信息不能为空。", "EtlValidityUtil_38", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }

        // linksrc is cast to DynamicObject. For a self connection the application and model are
        // required. For any other connection only the multidimensional data source is required.
        DynamicObject linkSrc = (DynamicObject) getObjectValue(object, "linksrc");
        if (EPDMETLTaskHelper.isSelf(linkSrc)) {
            if (!modeValueValidity(object, "appsrc")) {
                validityMsg += ResManager.loadKDString("来源：应用不能为空。", "EtlValidityUtil_41", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
            if (!modeValueValidity(object, "modelsrc")) {
                validityMsg += ResManager.loadKDString("来源：体系不能为空。", "EtlValidityUtil_40", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }

            // Only the EMR application also needs a multidimensional business model in
            // bizmodelsrcid.
            if ((AppTypeEnum.EMR.getAppNum().equals(D.s(getObjectValue(object, "appsrc"))))
                    && !modeValueValidity(object, "bizmodelsrcid")) {
                validityMsg += ResManager.loadKDString("来源：多维模型不能为空。", "EtlValidityUtil_42", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
        } else {  //其他数据源通道类型
            if (!modeValueValidity(object, "multidssrc")) {
                validityMsg += ResManager.loadKDString("来源：多维数据源不能为空。", "EtlValidityUtil_39", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
        }

        return validityMsg;
    }

    //数据来源 实体校验取数字段、时间戳字段是否一致
    public static String entitySrcValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // When the target is multidimensional, result fields of the listed data types are
        // rejected. One message is added per offending row, so two REF fields give two messages.
        if (EPDMETLTaskHelper.isMultiDsTarget(object)) {

            //取数字段不支持选择的数据类型
            List<String> unableSelectList = Lists.newArrayList("ml_string", "ENUM", "REF", "ENTRIES", "REF(?)", "STRUCT");
            // getDynamicObjectCollection returns an empty collection for input that is neither a
            // model nor a task, so the loop then does nothing.
            DynamicObjectCollection resultFields = getDynamicObjectCollection(object,"result_fields");
            StringBuilder msgBuilder = new StringBuilder();
            for (DynamicObject resultField : resultFields) {
                String dataType = D.s(resultField.get("data_type"));
                if (unableSelectList.contains(dataType)) {
                    msgBuilder.append(String.format(ResManager.loadKDString("来源：取数字段不支持选择类型为 %s 的数据。", "EtlValidityUtil_57", "epm-epml-formplugin", new Object[0]), dataType));
                }
            }
            if (msgBuilder.length() > 0) {
                String msg = msgBuilder.toString();
                validityMsg += msg;
                stepValidity[idx] = false;
            }
        }

        // The timestamp field is optional here. When it is set, it must equal the field_name of
        // some result field row.
        Object tsField = getObjectValue(object, "ts_field");
        if (StringUtils.isNotEmpty(D.s(tsField))) {
            //取数字段未配置时间戳字段报错
            if (!modelValueInEntityValidity(object, "ts_field", "result_fields", "field_name")) {
                validityMsg += ResManager.loadKDString("来源：模型信息中配置的“时间戳字段”在“取数字段”中未配置", "EtlValidityUtil_63", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
        }
        return validityMsg;
    }

    //实时同步至多维模型/BIM 校验动态参数过滤条件的比较方式
    public static String multiDsTargetValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        //校验 当配置了动态参数时，比较方式只能为In
        DynamicObjectCollection filters = getDynamicObjectCollection(object,"filters");
        // Every filter marked isvar must use the "in" comparison, in any letter case. However many
        // filters fail, the message is appended only once, after the loop.
        boolean compareTypeCheck = true;
        for (DynamicObject filter : filters) {
            if (filter.getBoolean("isvar")) {
                String compare = filter.getString("filter_compare");
                if (!"in".equalsIgnoreCase(compare)) {
                    compareTypeCheck = false;
                    stepValidity[idx] = false;
                }
            }
        }
        if (!compareTypeCheck) {
            validityMsg += ResManager.loadKDString("来源：动态参数的比较方式请选择“IN”。", "EtlValidityUtil_59", "epm-epml-formplugin", new Object[0]);
        }
        return validityMsg;
    }

    //校验取数字段、过滤条件、排序字段是否在来源模型中存在
    public static String fieldExistValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // datamodesrc is read as the chosen model object. Without it there is nothing to compare
        // against, so the message comes back unchanged.
        DynamicObject modelSrc = ((DynamicObject) getObjectValue(object, "datamodesrc"));
        if (modelSrc == null) return validityMsg;
        List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(modelSrc.getLong("id"), null, null);
        // The field names of the model are gathered from the fullnumber value of each returned map
        // into a set, which makes each lookup below a hash test.
        Set<String> fieldSet = fields.stream().map(k -> D.s(k.get("fullnumber"))).collect(Collectors.toSet());
        StringBuilder msgBuilder = new StringBuilder();
        // The three templates are loaded once, before the loops. Each template is then filled with
        // the missing field name and the model number, so one bad field gives one sentence.
        String resultFieldMsg = ResManager.loadKDString("来源：“取数字段”中配置的“%1$s”字段在“%2$s”模型中不存在。", "EtlValidityUtil_64", "epm-epml-formplugin", new Object[0]);
        String filterFieldMsg = ResManager.loadKDString("来源：“过滤条件”中配置的“%1$s”字段在“%2$s”模型中不存在。", "EtlValidityUtil_65", "epm-epml-formplugin", new Object[0]);
        String sortFieldMsg = ResManager.loadKDString("来源：“排序字段”中配置的“%1$s”字段在“%2$s”模型中不存在。", "EtlValidityUtil_66", "epm-epml-formplugin", new Object[0]);
        DynamicObjectCollection resultFields = getDynamicObjectCollection(object,"result_fields");
        for (DynamicObject resultField : resultFields) {
            String fieldName = resultField.getString("field_name");
            if (!fieldSet.contains(fieldName)) {
                msgBuilder.append(String.format(resultFieldMsg, fieldName, modelSrc.getString("number")));
            }
        }
        // Filter columns and sort fields follow the same rule as result fields. Each name must be
        // among the model's fullnumber values, and a blank name that is not in the set is reported
        // too.
        DynamicObjectCollection filters = getDynamicObjectCollection(object,"filters");
        for (DynamicObject filter : filters) {
            String fieldName = filter.getString("filter_column");
            if (!fieldSet.contains(fieldName)) {
                msgBuilder.append(String.format(filterFieldMsg, fieldName, modelSrc.getString("number")));
            }
        }

        DynamicObjectCollection sortFields = getDynamicObjectCollection(object,"order_by_fields");
        for (DynamicObject sortField : sortFields) {
            String fieldName = sortField.getString("sort_field");
            if (!fieldSet.contains(fieldName)) {
                msgBuilder.append(String.format(sortFieldMsg, fieldName, modelSrc.getString("number")));
            }
        }
        // The flag is cleared only when at least one field was reported. The collected sentences
        // are appended as a single block.
        if (msgBuilder.length() > 0) {
            String msg = msgBuilder.toString();
            validityMsg += msg;
            stepValidity[idx] = false;
        }
        return validityMsg;
    }

    // 实时同步至多维模型/BIM-校验字段映射
    public static String multiDsTargetValidityStep3(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // Every mapping row needs a mappedtype. If one is missing, the method returns at once,
        // because the checks below group rows by that type.
        boolean mappedTypeCheck = entityValidity(object, "mapping_entries", "mappedtype");
        if (!mappedTypeCheck) {
            validityMsg += ResManager.loadKDString("清洗加工：映射类型配置不完整，请重新选择维度编码。", "EtlValidityUtil_68", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
            return validityMsg;
        }
        //组合映射只允许一条
        List<DynamicObject> comboMappings = getMappingsByType(object,DimMappTypeEnum.COMBO.getCode());
        if (comboMappings.size() > 1) {
            validityMsg += ResManager.loadKDString("清洗加工：存在多个组合映射。", "EtlValidityUtil_34", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }

        //组合映射的成员映射必填
        if (comboMappings.size() == 1 && comboMappings.get(0).get("membermap") == null) {
            validityMsg += ResManager.loadKDString("清洗加工：组合映射需配置成员映射。", "EtlValidityUtil_46", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }

        //组合映射和特殊映射 优先级字段不需要填写
        if (comboMappings.size() == 1 && D.i(comboMappings.get(0).get("priority")) != 0) {
            validityMsg += ResManager.loadKDString("清洗加工：组合映射不支持配置优先级。", "EtlValidityUtil_48", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }

        // Only the priority of the first special mapping row is read. A non-zero value there is
        // reported.
        List<DynamicObject> specialMappings = getMappingsByType(object,DimMappTypeEnum.SPECIAL.getCode());
        if (!specialMappings.isEmpty() && D.i(specialMappings.get(0).get("priority")) != 0) {
            validityMsg += ResManager.loadKDString("清洗加工：特殊映射不支持配置优先级。", "EtlValidityUtil_49", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
        }

        //简单映射优先级校验
        String priorityCheckField = SimpleMappPriorityCheck(object);
        if (StringUtils.isNotEmpty(priorityCheckField)) {
            validityMsg += String.format(ResManager.loadKDString("清洗加工：字段%1$s需配置优先级，且同一个字段优先级不能重复。", "EtlValidityUtil_50", "epm-epml-formplugin", new Object[0]), priorityCheckField);
            stepValidity[idx] = false;
        }

        //缺省度量字段 在字段映射源字段列表中不能存在
        String defaultMeasure = D.s(getObjectValue(object, "defaultmeasure"));
        if (!defaultMeasureValidity(object, defaultMeasure)) {
            validityMsg += String.format(ResManager.loadKDString("缺省度量字段 %1$s 已在字段映射源字段列表中存在，请重新选择。", "EtlValidityUtil_35", "epm-epml-formplugin", new Object[0]), defaultMeasure);
            stepValidity[idx] = false;
        }

        //缺省文本度量 在字段映射源字段列表中不能存在
        String testMeasure = D.s(getObjectValue(object, "defaultmeatext"));
        if (!defaultMeasureValidity(object, testMeasure)) {
            validityMsg += String.format(ResManager.loadKDString("缺省文本度量 %1$s 已在字段映射源字段列表中存在，请重新选择。", "EtlValidityUtil_36", "epm-epml-formplugin", new Object[0]), testMeasure);
            stepValidity[idx] = false;
        }

        //缺省度量字段两者不能同时为空
        if (StringUtils.isEmpty(defaultMeasure) && StringUtils.isEmpty(testMeasure)) {
            String appTar = D.s(getObjectValue(object, "apptar"));
            if (ETLTargetTypeEnum.MULTIDS.getNumber().equals(EPDMETLTaskHelper.getTarget(object))
                    && (AppTypeEnum.CM.getAppNum().equals(appTar) || AppTypeEnum.BGMD.getAppNum().equals(appTar))) {
                validityMsg += ResManager.loadKDString("清洗加工：缺省度量字段、文本度量字段不能同时为空。", "EtlValidityUtil_47", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
            }
        }

        //替换导入模式且目标为BCM或者云表时，维度必须从其他替换维度获取替换范围
        String errorStr = null;
        // The replace-range check runs only while the step is still valid. The assignment inside
        // the condition captures the message, and null means nothing is missing.
        if (stepValidity[idx] && (errorStr = validityCleanDimMustInput(object)) != null) {
            validityMsg += errorStr;
            stepValidity[idx] = false;
        }

        return validityMsg;
    }

    /**
     * Returns null when the target application is neither BGMD nor BCM, when the import mode is
     * not replace, or when every required dimension has a range. Otherwise it returns one message
     * that names the missing dimensions.
     */
    public static String validityCleanDimMustInput(Object object) {
        String errorMessage = null;
        //替换导入并且云表和BCM的情况下，需要校验指定维度在当前作业中配置了替换范围
        if ((EPDMETLTaskHelper.isBgmd((String) getObjectValue(object, "apptar")) || EPDMETLTaskHelper.isBcm((String) getObjectValue(object, "apptar")))
                && ISImpModeEnum.REPLACEIMPORT.getCode().equals(getObjectValue(object, "importmode"))) {
            // clearrangevalue holds a serialized list of Item. When it is blank, an empty list is
            // used instead, so every required dimension counts as missing.
            String cacheStr = (String) getObjectValue(object, "clearrangevalue");
            //参数过滤条件列
            Set<String> paramFilterCols = getDynamicFilterColumn(object);
            //BIM指定维度编码和名称,BCM全部维度
            Map<String, String> dimNameMap = getTargetFieldMap(object);
            List<Pair<String, String>> mustInputDims = getMustInputDimByMapping(object, paramFilterCols, dimNameMap);
            List<Item> items = StringUtils.isNotEmpty(cacheStr) ? (List<Item>) ObjectSerialUtil.parseObject4Nested(cacheStr, List.class, Item.class) : new ArrayList<>(1);
            // Items are keyed by their number. When two items share a number, the first one is
            // kept.
            Map<String, Item> itemMap = items.stream().collect(Collectors.toMap(Item::getNumber, e -> e, (e1, e2) -> e1));
            Set<String> noInputDims = new LinkedHashSet<>(16);
            // A dimension counts as missing when it has no item or its item has an empty value
            // list. The LinkedHashSet keeps the first-seen order and drops repeated names.
            for (Pair<String, String> dim : mustInputDims) {
                Item item = itemMap.get(dim.p1);
                if (item == null || CollectionUtils.isEmpty(item.getValList())) {
                    noInputDims.add("“" + dim.p2 + "”");
                }
            }
            if (CollectionUtils.isNotEmpty(noInputDims)) {
                errorMessage = ResManager.loadKDString("请在当前采集任务“目标”步骤中“其他替换维度”指定%1$s维度的替换范围。", "EtlValidityUtil_62", "epm-epml-formplugin", String.join("、", noInputDims));
            }
        }
        return errorMessage;
    }

    // 获取过滤条件中的动态参数列
    public static Set<String> getDynamicFilterColumn(Object object) {
        // Collects the filter_column of each filter marked isvar. These columns are filled by
        // runtime parameters, so getMustInputDimByMapping does not require a replace range for
        // them.
        Set<String> paramFilterCols = new HashSet<>(16);
        DynamicObjectCollection filters = getDynamicObjectCollection(object,"filters");
        for (DynamicObject filter : filters) {
            if (filter.getBoolean("isvar")) {
                paramFilterCols.add(filter.getString("filter_column"));
            }
        }
        return paramFilterCols;
    }

    // 获取目标字段-不带维度属性的维度：number——name
    public static Map<String, String> getTargetFieldMap(Object object) {
        // Only target field rows whose mddimtype is "1" are kept, as a map from field_name_tar to
        // field_label_tar. For a repeated field name, the later row's label wins.
        Map<String, String> dimNameMap = new HashMap<>(16);
        DynamicObjectCollection tarFieldEntry = getDynamicObjectCollection(object,"tar_fields");
        for (DynamicObject row : tarFieldEntry) {
            if ("1".equals(row.getString("mddimtype"))) {
                String fieldNumber = row.getString("field_name_tar");
                String fieldName = row.getString("field_label_tar");
                dimNameMap.put(fieldNumber, fieldName);
            }
        }
        return dimNameMap;
    }

    // 获取字段映射的目标维度列表
    public static List<Pair<String, String>> getMustInputDimByMapping(Object object, Set<String> paramFilterCols, Map<String, String> dimNameMap) {
        // Rows with an empty source or target are skipped. For example, with "A" as a parameter
        // filter column, the mapping A to Entity is not required, the mapping B to Account is
        // required if Account is in dimNameMap, and the mapping "B,C" to Account is always
        // required.
        List<Pair<String, String>> mustInputDims = new ArrayList<>(16);
        DynamicObjectCollection mappings = getDynamicObjectCollection(object,"mapping_entries");
        for (DynamicObject mapping : mappings) {
            String srcCol = mapping.getString("src_column");
            String tarCol = mapping.getString("tar_column");
            if (StringUtils.isEmpty(srcCol) || StringUtils.isEmpty(tarCol)) {
                continue;
            }
            String[] tarCols = tarCol.split(",");
            String[] srcCols = srcCol.split(",");
            //多对多不处理
            if (tarCols.length > 1 && srcCols.length > 1) {
                continue;
            }
            //一对多，得到多的目标维度，包含标准维度
            else if (tarCols.length == 1 && srcCols.length > 1) {
                String dimName = dimNameMap.get(tarCols[0]);
                mustInputDims.add(new Pair<>(tarCols[0], dimName));
                continue;
            }
            //源字段列是否参数过滤条件列
            boolean mustInput = !paramFilterCols.contains(srcCols[0]);
            if (mustInput) {
                String dimName = dimNameMap.get(tarCols[0]);
                if (dimName != null) {
                    mustInputDims.add(new Pair<>(tarCols[0], dimName));
                }
            }
        }
        return mustInputDims;
    }

    //共用,清洗加工-校验源字段与取数字段匹配性
    public static String srcColumnExistValidityStep3(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // Source names are read from result_fields by default. Multidimensional and WebAPI sources
        // keep their names in api_result instead.
        List<String> srcFieldList = new ArrayList<>(20);
        String srcEntryName = "result_fields";
        String srcProperTyName = "field_name";
        // 源类型为多维数据源 或者 WEB被校验字段所属的实体为api_result
        if (EPDMETLTaskHelper.isMultiDsSrc(object) || EPDMETLTaskHelper.isWebAPISrc(object)) {
            srcEntryName = "api_result";
            srcProperTyName = "result_field_name";
        }
        DynamicObjectCollection srcFields = getDynamicObjectCollection(object, srcEntryName);
        for (DynamicObject srcField : srcFields)
            srcFieldList.add(srcField.getString(srcProperTyName));
        String noticeMsg = ResManager.loadKDString("清洗加工：源字段中配置的 %1$s 字段在来源取数字段列表中不存在，请重新选择。",
                "EtlValidityUtil_58", "epm-epml-formplugin", new Object[0]);
        StringBuilder msgBuilder = new StringBuilder();
        DynamicObjectCollection mappingEntries = getMappingEntries(object);
        // Each name in a comma-separated src_column is checked on its own. A row with an empty
        // source, such as a fixed-value row, is skipped.
        for (DynamicObject mapping : mappingEntries) {
            String srcColumn = mapping.getString("src_column");
            if (StringUtils.isEmpty(srcColumn))
                continue;
            if (srcColumn.contains(",")) {
                String[] srcColumns = srcColumn.split(",");
                for (String srcColumnItem : srcColumns) {
                    if (!srcFieldList.contains(srcColumnItem)) {
                        msgBuilder.append(String.format(noticeMsg, srcColumnItem));
                    }
                }
            } else {
                if (!srcFieldList.contains(srcColumn)) {
                    msgBuilder.append(String.format(noticeMsg, srcColumn));
                }
            }

        }
        // Every name that is not found adds one sentence. The flag is cleared only when at least
        // one name failed.
        if (msgBuilder.length() > 0) {
            String msg = msgBuilder.toString();
            validityMsg += msg;
            stepValidity[idx] = false;
        }
        return validityMsg;
    }

    //共用,清洗加工-校验目标字段与目标字段匹配性
    public static String tarColumnExistValidityStep3(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // Mirrors the source check against the field_name_tar values of tar_fields. Rows with an
        // empty tar_column are skipped, and names in a comma-separated value are checked one by
        // one.
        List<String> tarFieldList = new ArrayList<>(20);
        DynamicObjectCollection tarFields = getDynamicObjectCollection(object, "tar_fields");
        for (DynamicObject tarField : tarFields) {
            tarFieldList.add(tarField.getString("field_name_tar"));
        }
        String noticeMsg = ResManager.loadKDString("清洗加工：目标字段中配置的 %1$s 字段在目标取数字段列表中不存在，请重新选择。",
                "EtlValidityUtil_67", "epm-epml-formplugin", new Object[0]);
        StringBuilder msgBuilder = new StringBuilder();
        DynamicObjectCollection mappingEntries = getMappingEntries(object);
        for (DynamicObject mapping : mappingEntries) {
            String tarColumn = mapping.getString("tar_column");
            if (StringUtils.isEmpty(tarColumn))
                continue;
            if (tarColumn.contains(",")) {
                String[] tarColumns = tarColumn.split(",");
                for (String tarColumnItem : tarColumns) {
                    if (!tarFieldList.contains(tarColumnItem)) {
                        msgBuilder.append(String.format(noticeMsg, tarColumnItem));
                    }
                }
            } else {
                if (!tarFieldList.contains(tarColumn)) {
                    msgBuilder.append(String.format(noticeMsg, tarColumn));
                }
            }
        }
        if (msgBuilder.length() > 0) {
            String msg = msgBuilder.toString();
            validityMsg += msg;
            stepValidity[idx] = false;
        }
        return validityMsg;
    }

    /**
     * 启动方案步骤4 参数绑定校验
     * */
    public static String paramValidityStep4(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // Checks run in order, and the first failure returns with only its own message. Preclear
        // with no params rows fails first, then incomplete rows, then an invalid number, then a
        // repeated number.
        if (D.x(getObjectValue(object, "preclear")) && !entityValidity(object, "params")) {
            //开启前置清数时，必须有参数
            validityMsg += ResManager.loadKDString("开启前置清数需配置过滤条件动态参数。", "EtlValidityUtil_51", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
            return validityMsg;
        }
        // When rows exist, every counted row needs a param_number, a param_name and a param_value.
        // An empty params table passes this check.
        if (entityValidity(object, "params")) {
            if (!entityValidity(object, "params", "param_number", "param_name", "param_value")) {
                validityMsg += ResManager.loadKDString("启动方案：参数绑定配置不完整。", "EtlValidityUtil_21", "epm-epml-formplugin", new Object[0]);
                stepValidity[idx] = false;
                return validityMsg;
            }
        }

        StringBuilder sbd = new StringBuilder();

        //1、检查数字编码合法性
        String checkMsg = NumberRuleUtils.getMessage();
        DynamicObjectCollection params = getDynamicObjectCollection(object, "params");
        for (DynamicObject param : params) {
            String paramNumber = param.getString("param_number");
            if (!NumberRuleUtils.checkNumber(paramNumber)) {
                sbd.append(ResManager.loadKDString("启动方案：参数绑定中", "EtlValidityUtil_60", "epm-epml-formplugin", new Object[0]))
                        .append(checkMsg);
                break;
            }
        }
        if (sbd.length() > 0) {
            String tempMsg = sbd.toString();
            validityMsg += tempMsg;
            stepValidity[idx] = false;
            return validityMsg;
        }

        //2、检查参数编码重复
        Set<String> paramNumbers = new HashSet<>();
        for (DynamicObject param : params) {
            String paramNumber = param.getString("param_number");
            if (paramNumbers.contains(paramNumber)) {
                sbd.append(String.format(ResManager.loadKDString("启动方案：参数绑定中参数编码%1$s不能重复。", "EtlValidityUtil_61", "epm-epml-formplugin", new Object[0]), paramNumber));
                break;
            } else {
                paramNumbers.add(paramNumber);
            }
        }
        if (sbd.length() > 0) {
            String tempMsg = sbd.toString();
            validityMsg += tempMsg;
            stepValidity[idx] = false;
            return validityMsg;
        }

        return validityMsg;
    }

    /**
     * 是否聚合 必填保底 相关联的聚合度量必填
     */
    public static String tarTableAggrFieldsValidity(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // The aggregation check runs only when isaggr is set. Otherwise the message comes back
        // unchanged.
        if (!D.x(getObjectValue(object, "isaggr"))) {
            return validityMsg;
        }
        if (!modeValueValidity(object, "groupfield")) {
            validityMsg += ResManager.loadKDString("清洗加工：目标聚合度量不能为空。", "EtlValidityUtil_53", "epm-epml-formplugin", new Object[0]);
            stepValidity[idx] = false;
            return validityMsg;
        }
        //必填保底检查
        //先找字段映射目标字段 再和聚合度量相比较 判断是否在里面 如果在 无事发生  不在 追加提示
        DynamicObjectCollection mappingEntries = getMappingEntries(object);
        // The aggregate fields are compared with the whole tar_column values, which are not split.
        // Each comma-separated name in groupfield must equal one whole value, so for groupfield
        // "M1,M2" both M1 and M2 need their own mapping row.
        List<String> tarFieldsList = mappingEntries.stream().map(mapping -> mapping.getString("tar_column")).collect(Collectors.toList());
        String groupFields = D.s(getObjectValue(object, "groupfield"));
        List<String> groupFieldsList = Arrays.asList(groupFields.split(","));
        StringBuilder groupMsgBuilder = new StringBuilder();
        for (String groupField : groupFieldsList) {
            if (!tarFieldsList.contains(groupField)) {
                String msg = ResManager.loadKDString("清洗加工：目标聚合度量字段 %s 不在目标字段中，请重新选择。", "EtlValidityUtil_54", "epm-epml-formplugin", new Object[0]);
                groupMsgBuilder.append(String.format(msg, groupField));
            }
        }
        if (groupMsgBuilder.length() > 0) {
            String tempMsg = groupMsgBuilder.toString();
            validityMsg += tempMsg;
            stepValidity[idx] = false;
            return validityMsg;
        }

        return validityMsg;
    }

    /**
     * 获取映射类型为某一种类型的映射
     * */
    public static List<DynamicObject> getMappingsByType(Object object, String mappingType) {
        // Rows are matched by an exact, case-sensitive comparison of mappedtype with the given
        // code. An empty list is returned when nothing matches.
        List<DynamicObject> mappingList = new ArrayList<>();
        DynamicObjectCollection entries = getMappingEntries(object);
        if (null == entries) return mappingList;
        for (DynamicObject mapping : entries) {
            String mappedType = mapping.getString("mappedtype");
            if (mappingType.equals(mappedType)){
                mappingList.add(mapping);
            }
        }
        return mappingList;
    }
    /**
     * 简单映射优先级校验
     * 同一目标字段的多条映射都需配置优先级，且优先级不能重复
     * */
    public static String SimpleMappPriorityCheck(Object object) {
        // Returns the first target field with a conflict, or "" when there is none. Rows that map
        // several targets are skipped. Each later row for a target is compared with the priorities
        // already seen for that target. A 0 on either side, or a repeated value, is a conflict.
        // Example: X with priorities 1,1 or 0,2 returns X, while a single X row with priority 0
        // passes.
        Map<String, Integer> priorityMap = new HashMap<>(8);
        Set<String> usedPriorities = new HashSet<>(8);
        DynamicObjectCollection mappingEntries = getMappingEntries(object);
        for (DynamicObject mapping : mappingEntries) {
            String tarColumn = mapping.getString("tar_column");
            if (tarColumn.contains(",")) {
                continue;
            }
            if (!priorityMap.containsKey(tarColumn)) {
                // priorityMap keeps only the priority of the first row for a target, so later rows
                // are tested against that first value for zero.
                priorityMap.put(tarColumn, D.i(mapping.get("priority")));
                usedPriorities.add(tarColumn + "," + D.i(mapping.get("priority")));
            } else {
                if (priorityMap.get(tarColumn) != 0 && D.i(mapping.get("priority")) != 0) {
                    // Target and priority are kept together, so any repeated priority for the
                    // same target is found.
                    if (!usedPriorities.add(tarColumn + "," + D.i(mapping.get("priority")))) {
                        return tarColumn;
                    }
                } else {
                    //无优先级
                    return tarColumn;
                }
            }
        }
        return "";
    }

    private static DynamicObjectCollection getMappingEntries(Object object) {
        return getDynamicObjectCollection(object,"mapping_entries");
    }

    /**
     * 获取单据体数据
     * @param object 单据对象
     * @param collectionName 单据体名称
     * @return DynamicObjectCollection
     */
    private static DynamicObjectCollection getDynamicObjectCollection(Object object, String collectionName) {
        // For input that is neither a model nor a task, the newly created empty collection is
        // returned, so loops over the result simply do nothing.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            collection = model.getEntryEntity(collectionName);
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            collection = dy.getDynamicObjectCollection(collectionName);
        }
        return collection;
    }

    /**
     * 判断缺省度量是否合法
     * 用户选择的缺省度量字段 在字段映射源字段中不可以存在
     * */
    public static boolean defaultMeasureValidity(Object object, String measureField) {
        // An empty measure is valid. Otherwise no source column, once split on commas, may equal
        // it. For example, the measure M fails against the source "A,M", while a null collection
        // of mapping rows also fails.
        if (StringUtils.isEmpty(measureField)) {
            return true;
        }
        DynamicObjectCollection entries = getMappingEntries(object);
        if (entries == null) {
            return false;
        }
        for (DynamicObject mapping : entries) {
            String srcColumn = mapping.getString("src_column");
            if (StringUtils.isNotEmpty(srcColumn)) {
                if (Lists.newArrayList(srcColumn.split(",")).contains(measureField)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 公共函数，校验字段合法性（可编辑字段是否配置）
     */
    public static boolean valueConvertValidity(IDataModel model, String id, StringBuffer messageBuffer, boolean insert) {
        // On insert, the number is first checked for a duplicate in epdm_etl_vc_form. Any existing
        // row with a non-empty number blocks the save, and that number is named in the message.
        if (insert) {
            //新增时校验number是否重复
            QFilter filter = new QFilter("number", "=", model.getValue("number"));
            DynamicObject update = QueryServiceHelper.queryOne("epdm_etl_vc_form", "id,number", new QFilter[]{filter});
            if (null != update && !StringUtils.isEmpty(D.s(update.get("number")))) {
                messageBuffer.append(String.format(ResManager.loadKDString("基础资料编码%s重复。", "EtlValidityUtil_23", "epm-epml-formplugin", new Object[0]), update.getString("number")));
                return false;
            }
        }
        // The id selects which part of the conversion form must be filled. An id matching none of
        // the listed branches passes without a check.
        if ("constant_entity".equals(id)) {
            //常量转换表
            if (!entityValidity(model, id, "src", "tar")) {
                messageBuffer.append(ResManager.loadKDString("常量转换表配置错误。", "EtlValidityUtil_24", "epm-epml-formplugin", new Object[0]));
                return false;
            }
        } else if ("sql_tag".equals(id)) {
            //SQL
            if (!modeValueValidity(model, id)) {
                messageBuffer.append(ResManager.loadKDString("SQL配置不能为空。", "EtlValidityUtil_25", "epm-epml-formplugin", new Object[0]));
                return false;
            }
        } else if ("script_tag".equals(id)) {
            //脚本
            if (!modeValueValidity(model, id)) {
                messageBuffer.append(ResManager.loadKDString("脚本配置不能为空。", "EtlValidityUtil_26", "epm-epml-formplugin", new Object[0]));
                return false;
            }
        } else if ("class_name".equals(id)) {
            //java
            if (!modeValueValidity(model, id)) {
                messageBuffer.append(ResManager.loadKDString("Java配置不能为空。", "EtlValidityUtil_27", "epm-epml-formplugin", new Object[0]));
                return false;
            }
        } else if ("fields_mapping".equals(id)) {
            //候选键映射表
            if (!entityValidity(model, id, "tar_column", "src_column")) {
                messageBuffer.append(ResManager.loadKDString("候选键映射表配置错误。", "EtlValidityUtil_28", "epm-epml-formplugin", new Object[0]));
                return false;
            }
        } else if ("sub_rules".equals(id)) {
            //组合规则表
            if (!entityValidity(model, id, "vc_rule")) {
                messageBuffer.append(ResManager.loadKDString("组合规则表配置错误。", "EtlValidityUtil_29", "epm-epml-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }
    /**
     * 公共函数，校验字段合法性（非可编辑字段是否配置）
     */
    public static boolean modeValueValidity(Object object, String id) {
        // A String passed as the object is itself tested for emptiness, and id is ignored. Model
        // and task objects pass when the value is non-null, and any other input fails.
        if (object instanceof String) {
            return StringUtils.isNotEmpty((String) object);
        } else if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            Object obj = model.getValue(id);
            return null != obj;
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            Object obj = dy.get(id);
            return null != obj;
        } else return false;
    }

    /**
     * 公共函数，校验字段合法性（非可编辑字段是否配置）
     */
    public static boolean modeValueValidity(Object object, String id, String property) {
        // Passes only when the referenced object exists and the named property is non-null and
        // non-empty, such as a chosen connection with a filled number. Input that is neither a
        // model nor a task fails.
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            DynamicObject dy = ((DynamicObject) model.getValue(id));
            return null != dy && null != dy.get(property) && !StringUtils.isEmpty(dy.getString(property));
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            DynamicObject obj = dy.getDynamicObject(id);
            if (null != obj && null != obj.get(property) && !StringUtils.isEmpty(obj.getString(property))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 公共函数，校验单据体（必输字段是否配置）
     */
    public static boolean entityValidity(Object object, String id, String... properties) {
        // An absent or empty table always fails, even when no columns are named.
        DynamicObjectCollection entries = null;
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            entries = model.getEntryEntity(id);
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            entries = dy.getDynamicObjectCollection(id);
        }
        if (null == entries || entries.isEmpty()) {
            return false;
        }
        if (null != properties) {
            String seqKey = "seq";
            String property;
            for (String s : properties) {
                property = s;
                if (!StringUtils.isEmpty(property)) {
                    // A property such as "src_column,fixed_value" is split at its first comma, so
                    // a row passes when either of the two columns is non-empty. A row fails only
                    // when both are empty.
                    int pos = property.indexOf(",");
                    for (DynamicObject obj : entries) {
                        if (null == obj) {
                            return false;
                        }
                        // Rows whose seq has a D.i value below 1 are skipped. Rows without a seq
                        // property are always checked.
                        if (obj.containsProperty(seqKey)) {
                            if (D.i(obj.get(seqKey)) < 1) {
                                continue;
                            }
                        }
                        if (pos > 0) {
                            if (StringUtils.isEmpty(D.s(obj.get(property.substring(0, pos)))) && StringUtils.isEmpty(D.s(obj.get(property.substring(pos + 1))))) {
                                return false;
                            }
                            continue;
                        }
                        if (StringUtils.isEmpty(D.s(obj.get(property)))) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 公共函数，校验单据体是否有条目
     */
    public static boolean entityValidity(Object object, String id) {
        // The empty property name is skipped inside the loop, so this overload only requires at
        // least one row.
        return entityValidity(object, id, "");
    }

    /**
     * 公共函数，校验模型字段值是否存在于单据体指定列中
     */
    public static boolean modelValueInEntityValidity(Object object, String valueKey, String entityId, String entityField) {
        // The form model or a loaded task is read, and any other input returns false. The value
        // must equal a row's column value, including its type.
        if (!(object instanceof IDataModel) && !(object instanceof DynamicObject)) {
            return false;
        }
        // A null value fails before the table is read, so an unset field is never reported as
        // found.
        Object value = getObjectValue(object, valueKey);
        if (value == null) {
            return false;
        }
        DynamicObjectCollection entity = getDynamicObjectCollection(object, entityId);
        if (entity == null || entity.isEmpty()) {
            return false;
        }
        for (DynamicObject row : entity) {
            // ObjectUtils.nullSafeEquals compares the value with each row's column using equals.
            // The first match returns true, and an empty table returns false.
            if (ObjectUtils.nullSafeEquals(value, row.get(entityField))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 公共函数，获取对象的值
     */
    public static Object getObjectValue(Object object, String key) {
        // Reads the value from a form model or a loaded task. Any other input, including null,
        // gives null.
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            return model.getValue(key);
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            return dy.get(key);
        }
        return null;
    }

    /**
     * 字段映射表删除校验
     * */
    public static boolean deleteMappingCheck(AbstractFormPlugin formPlugin,IFormView view ,IDataModel model){
        // Returns true to allow the deletion. A false result blocks it, and every blocked case
        // also shows a tip notification.
        String mappingEntryName = "mapping_entries";
        EntryGrid entryGrid = (EntryGrid)formPlugin.getControl(mappingEntryName);
        // No selected rows also returns false, with no notification.
        int[] selectedRows = entryGrid.getSelectRows();

        // 如果没有选中行，直接返回
        if (selectedRows == null || selectedRows.length == 0) {
            return false;
        }
        // The list of target field names is read once and reused for each selected row.
        List<String> tarFields = IDataModelUtils.getEntryColValueList(model,"tar_fields","field_name_tar");
        DynamicObjectCollection mappingEntries = model.getEntryEntity(mappingEntryName);
        // Selected rows are checked in the order the grid returns them. The first row that cannot
        // be deleted stops the loop, and rows with an empty tar_column are skipped.
        for (int i = 0; i < selectedRows.length; i++) {
            DynamicObject mapping = (DynamicObject)mappingEntries.get(selectedRows[i]);
            String tarCol = mapping.getString("tar_column");
            if (StringUtils.isEmpty(tarCol))
                continue;
            String mappedType = mapping.getString("mappedtype");
            // Special mapping rows cannot be deleted while the specialmapping switch is on.
            if (DimMappTypeEnum.SPECIAL.getCode().equals(mappedType)
                    && D.x(model.getValue("specialmapping"))) {
                view.showTipNotification(ResManager.loadKDString("已启用特殊映射，不允许删除特殊映射记录。", "EtlValidityUtil_32", "epm-epml-formplugin", new Object[0]));
                return false;
            } else if (DimMappTypeEnum.SIMPLE.getCode().equals(mappedType)
                    || DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedType)
                    || DimMappTypeEnum.MEASURE.getCode().equals(mappedType)) {
                if (isDefindMapping(tarFields, mappingEntries, selectedRows[i])){
                    // The row index is 0-based, so 1 is added to show the row number the user sees
                    // in the grid.
                    view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行，目标字段为%2$s的记录不允许删除。", "EtlValidityUtil_33", "epm-epml-formplugin", new Object[0]),selectedRows[i] + 1, tarCol));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A row is the defining mapping when its target is one of the target fields and no earlier row
     * maps the same target. For example, if rows 0 and 2 both map to X, row 0 is protected and row
     * 2 may be deleted.
     */
    private static boolean isDefindMapping(List<String> tarFields, DynamicObjectCollection mappingEntries, int row) {
        DynamicObject mapping = (DynamicObject)mappingEntries.get(row);
        String tarCol = mapping.getString("tar_column");
        if (!tarFields.contains(tarCol)) {
            return false;
        }
        for (int i = 0; i < row; i++) {
            DynamicObject mappingTemp = (DynamicObject)mappingEntries.get(i);
            if (tarCol.equals(mappingTemp.getString("tar_column"))) {
                return false;
            }
        }
        return true;
    }
}
