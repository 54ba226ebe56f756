/*
 * Loads check scenarios into SceneInfo objects, sorting each stored field row into the field map
 * of the voucher or balance model that its category names, and keeps each loaded scenario in the
 * temporary cache. It also reads the model routes of a scenario, gets or creates the scenario's
 * configuration row, and parses that row's balance and voucher settings from JSON. Only the
 * scenario and the balance settings are cached, and loadSceneInfo and getSceneBLConfig return a
 * cached entry without reading the row again, so code that changes a scenario or its balance
 * settings has to call the matching clear method. Enabling or disabling a scenario clears its
 * cache, checks it, saves the status and reloads it.
 */
package kd.epm.epdm.business.check.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.ddl.FormRouteBean;
import kd.epm.epdm.business.check.model.ddl.RefFieldInfo;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckBillnoStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckTypeEnum;
import kd.epm.epdm.common.check.enums.FieldCategoryEnum;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;

/**
 * Check scenarios: rows of epml_checkscenario {number, name, checktype, periodtype, tarmodelplan,
 * accountobject, rateplan, billstatus, groupnum, desc, fields: [{fieldtype, field, label, content,
 * datatype, preset, ref, refid, reffield, reftype, showfields, refsymbol, dseq, ...}]}, the routes of
 * their models (rows of epml_checkroute), and their configuration (rows of epml_checkconfig {scene,
 * blconfig, vlconfig}). Loaded scenarios and configurations are cached until cleared.
 */
public class CheckSceneServiceHelper {

    private static final String ENTITY = "epml_checkscenario";

    private static final String ROUTE = "epml_checkroute";

    private static final String CONFIG = "epml_checkconfig";

    /**
     * The key is this prefix, the id and a closing dot, so prefix invalidation of id 1
     * ("loadSceneInfo.1.") cannot also remove id 12 ("loadSceneInfo.12.").
     */
    private static final String INFO_CACHE = "loadSceneInfo.";

    private static final String CONFIG_CACHE = "getSceneConfig.";

    /** The scenario of the id; an unknown one is SceneInfo.EMPTY_SCENEINFO. */
    public static SceneInfo loadSceneInfo(long sceneId) {
        // A hit returns the cached object itself without reading the scenario row again.
        SceneInfo cached = GlobalCacheServiceHelper.getTemporaryCache().get(INFO_CACHE + sceneId + ".");
        if (cached != null) {
            return cached;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(sceneId, ENTITY);
        // Unknown ids are never put in the cache, so every call for one reads the database again.
        if (row == null) {
            return SceneInfo.EMPTY_SCENEINFO;
        }
        SceneInfo info = new SceneInfo();
        info.setPkId(sceneId);
        info.setNumber(row.getString("number"));
        info.setName(row.getString("name"));
        info.setCheckType(CheckTypeEnum.getByType(row.getString("checktype")));
        info.setPeriodType(row.getLong("periodtype"));
        info.setDesc(row.getString("desc"));
        info.setRateplan(row.getLong("rateplan"));
        info.setOrgStructPlan(row.getLong("tarmodelplan"));
        info.setGroupNum(row.getString("groupnum"));
        info.setAccountObject(row.getLong("accountobject"));
        // Enabled only when billstatus equals the EABLE status exactly; any other value, null
        // included, gives false.
        info.setEnable(CheckBillnoStatusEnum.EABLE.getStatus().equals(row.getString("billstatus")));
        // Rows whose fieldtype maps to no category are skipped; within one category, rows are
        // keyed by field name, so a later row with the same field replaces an earlier one.
        for (DynamicObject fieldRow : row.getDynamicObjectCollection("fields")) {
            FieldCategoryEnum category = FieldCategoryEnum.getByCategory(fieldRow.getString("fieldtype"));
            if (category != null) {
                fieldsOf(info, category).put(fieldRow.getString("field"), toField(fieldRow));
            }
        }
        GlobalCacheServiceHelper.getTemporaryCache().put(INFO_CACHE + sceneId + ".", info);
        return info;
    }

    private static Map<String, Field> fieldsOf(SceneInfo info, FieldCategoryEnum category) {
        // Voucher categories go to the voucher model, DIMENSION and METRIC to the balance model,
        // and any other category falls through to the balance model's it map.
        switch (category) {
            case VOUCHER_HEAD:
                return info.getVoucherModel().getHeadFieldMap();
            case VOUCHER_LINE:
                return info.getVoucherModel().getLineFieldMap();
            case VOUCHER_IT:
                return info.getVoucherModel().getItFieldMap();
            case DIMENSION:
                return info.getBalanceModel().getDimFieldMap();
            case METRIC:
                return info.getBalanceModel().getMergicFieldMap();
            default:
                return info.getBalanceModel().getItFieldMap();
        }
    }

    private static Field toField(DynamicObject row) {
        Field field = new Field();
        field.setPkId(row.getLong("id"));
        field.setField(row.getString("field"));
        field.setLabel(row.getString("label"));
        ILocaleString content = row.getLocaleString("content");
        // Only the text that getLocaleValue returns is kept, wrapped in a new LocaleString; a
        // missing content stays null.
        field.setContent(content == null ? null : new LocaleString(content.getLocaleValue()));
        field.setDataType(row.getString("datatype"));
        field.setRemark(row.getString("remark"));
        // Accepts the flag stored as text or as a boolean: "1" is true through the first test, and
        // anything else is decided by getBoolean.
        field.setPreset("1".equals(row.getString("preset")) || row.getBoolean("preset"));
        field.setCreater(row.get("entrycreator"));
        field.setCreatetime(row.getDate("entrycreatetime"));
        // Reference info is built only when ref or reftype is set; otherwise the field has no
        // RefFieldInfo at all, and refid, reffield, showfields and refsymbol are not read.
        if (row.getString("ref") != null || row.getString("reftype") != null) {
            RefFieldInfo ref = new RefFieldInfo();
            ref.setRef(row.getString("ref"));
            ref.setRefType(row.getString("reftype"));
            ref.setReFid(row.getString("refid"));
            ref.setRefField(row.getString("reffield"));
            ref.setShowfields(row.getString("showfields"));
            ref.setRefsymbol(row.getString("refsymbol"));
            field.setRefFieldInfo(ref);
        }
        return field;
    }

    /** A new scenario: a balance check whose models hold the preset fields. */
    public static SceneInfo buildDefaultSceneInfo() {
        // Neither saved nor cached. Its balance model already holds the org and period dimensions
        // that enableSceneInfo requires.
        SceneInfo info = new SceneInfo();
        info.setCheckType(CheckTypeEnum.BALANCE);
        addPreset(info.getVoucherModel().getLineFieldMap(), BaseDataFieldEnum.VOUCHER_FIELD_FENTITY, DataModelPresetLabelEnum.DIM.getValue(), "varchar");
        addPreset(info.getVoucherModel().getLineFieldMap(), BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD, DataModelPresetLabelEnum.DIM.getValue(), "varchar");
        addPreset(info.getVoucherModel().getLineFieldMap(), BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL, "metric", "decimal");
        addPreset(info.getVoucherModel().getLineFieldMap(), BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL, "metric", "decimal");
        addPreset(info.getVoucherModel().getLineFieldMap(), BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL, "metric", "decimal");
        addPreset(info.getBalanceModel().getDimFieldMap(), BaseDataFieldEnum.VOUCHER_FIELD_FENTITY, DataModelPresetLabelEnum.DIM.getValue(), "varchar");
        addPreset(info.getBalanceModel().getDimFieldMap(), BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD, DataModelPresetLabelEnum.DIM.getValue(), "varchar");
        addPreset(info.getBalanceModel().getMergicFieldMap(), BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL, "metric", "decimal");
        return info;
    }

    /**
     * Keyed by the preset's field name, so adding the same preset twice to one map leaves a single
     * entry.
     */
    private static void addPreset(Map<String, Field> fields, BaseDataFieldEnum preset, String label, String dataType) {
        Field field = new Field();
        field.setField(preset.getField());
        field.setLabel(label);
        field.setContent(new LocaleString(preset.getContent().loadKDString()));
        field.setDataType(dataType);
        field.setPreset(true);
        fields.put(field.getField(), field);
    }

    /** The routes of the scenario's models. */
    public static SceneRouteBean loadSceneRoute(long sceneId) {
        // A scenario with no route rows gives an empty bean rather than null.
        SceneRouteBean routes = new SceneRouteBean();
        for (DynamicObject row : QueryServiceHelper.query(ROUTE, "modeltype,formnum,table,datamodel,iscdatamodel,dbtype",
                new QFilter("scene", "=", sceneId).toArray())) {
            CheckMainModelTypeEnum type = CheckMainModelTypeEnum.getByCode(row.getString("modeltype"));
            // Route rows whose modeltype matches no CheckMainModelTypeEnum code are skipped.
            if (type != null) {
                routes.putRoute(type, new FormRouteBean(row.getString("formnum"), row.getString("table"), row.getLong("datamodel"),
                        row.getLong("iscdatamodel"), row.getString("dbtype")));
            }
        }
        return routes;
    }

    public static void clearSceneInfoCache(Object sceneId) {
        // Builds the same key as loadSceneInfo; string concatenation gives a Long id and a long id
        // the same text.
        GlobalCacheServiceHelper.getTemporaryCache().invalidateStartsWithKey(INFO_CACHE + sceneId + ".");
    }

    /** The configuration of the scenario, made (with its defaults) when it has none. */
    public static DynamicObject getSceneConfig(long sceneId) {
        // Reads the database on every call, because nothing here is cached.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(CONFIG, "id,scene,blconfig,vlconfig", new QFilter("scene", "=", sceneId).toArray());
        // A scenario with no configuration gets a saved one whose blconfig defaults to a work area
        // of 100; vlconfig is left unset.
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject(CONFIG);
            config.set("scene", sceneId);
            config.set("blconfig", "{\"work_area_size\":100}");
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
        return config;
    }

    /** The balance settings of the scenario's configuration, such as work_area_size. */
    public static JSONObject getSceneBLConfig(long sceneId) {
        // Cached under "getSceneConfig." + id + ".", so a changed blconfig is seen only after
        // clearSceneConfigCache.
        JSONObject cached = GlobalCacheServiceHelper.getTemporaryCache().get(CONFIG_CACHE + sceneId + ".");
        if (cached == null) {
            cached = JSON.parseObject(getSceneConfig(sceneId).getString("blconfig"));
            GlobalCacheServiceHelper.getTemporaryCache().put(CONFIG_CACHE + sceneId + ".", cached);
        }
        return cached;
    }

    /** The voucher collection settings of the scenario's configuration (vlconfig), such as work_area_size (100 unless set). */
    public static JSONObject getSceneVLConfig(long sceneId) {
        // Read fresh on every call; clearSceneConfigCache has no effect on it.
        String vlconfig = getSceneConfig(sceneId).getString("vlconfig");
        return vlconfig == null ? JSON.parseObject("{\"work_area_size\":100}") : JSON.parseObject(vlconfig);
    }

    public static void clearSceneConfigCache(long sceneId) {
        // Clears only the cached balance settings; the configuration row itself is untouched.
        GlobalCacheServiceHelper.getTemporaryCache().invalidateStartsWithKey(CONFIG_CACHE + sceneId + ".");
    }

    /**
     * Enables or disables a scenario. Enabling needs an org structure plan and the org and period
     * dimensions in the balance model; the scenario's models then get their routes.
     */
    public static SceneInfo enableSceneInfo(long sceneId, boolean enable) {
        // Checks that the scenario exists before touching the cache, so an unknown id fails here
        // instead of yielding the empty scenario.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(sceneId, ENTITY);
        if (row == null) {
            throw new KDBizException(ResManager.loadKDString("情景不存在。", "CheckSceneServiceHelper_1", "epm-epdm-business"));
        }
        // Clearing first means the checks below run on the stored row, not on a cached copy that
        // may be older.
        clearSceneInfoCache(sceneId);
        SceneInfo info = loadSceneInfo(sceneId);
        if (enable) {
            // A tarmodelplan of 0 means no org structure plan is set; enabling is refused.
            if (info.getOrgStructPlan() == 0L) {
                throw new KDBizException(ResManager.loadKDString("未设置组织架构方案。", "CheckSceneServiceHelper_2", "epm-epdm-business"));
            }
            // Checks the org and period dimensions by field name in the balance model; the first
            // one missing stops the call with its name in the message.
            for (BaseDataFieldEnum dim : new BaseDataFieldEnum[]{BaseDataFieldEnum.VOUCHER_FIELD_FENTITY, BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD}) {
                if (!info.getBalanceModel().getDimFieldMap().containsKey(dim.getField())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("余额模型缺少维度%s。", "CheckSceneServiceHelper_3", "epm-epdm-business"), dim.getField()));
                }
            }
            // Data models are created only when enabling, after every check has passed; disabling
            // skips both the checks and this step.
            CheckDDLServiceHelper.createSceneDataModel(info);
        }
        // Loads only billstatus, so the save writes just the status.
        DynamicObject status = BusinessDataServiceHelper.loadSingle(sceneId, ENTITY, "billstatus");
        status.set("billstatus", enable ? CheckBillnoStatusEnum.EABLE.getStatus() : CheckBillnoStatusEnum.UNEABLE.getStatus());
        SaveServiceHelper.save(new DynamicObject[]{status});
        // Clears again because the status changed; the reload returns a SceneInfo whose enable
        // flag matches the saved status and caches it.
        clearSceneInfoCache(sceneId);
        return loadSceneInfo(sceneId);
    }
}
