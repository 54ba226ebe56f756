package kd.epm.epdm.business.check.servicehelper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * The data models of a scenario: a route (a row of epml_checkroute {scene, modeltype, formnum, table,
 * datamodel, dbtype}) for each of its models, stored through the model's form; its voucher and
 * balance models are registered as data models (rows of epdm_dm) named by their tables.
 */
public class CheckDDLServiceHelper {

    private static final String ROUTE = "epml_checkroute";

    /** Gives each model of the scenario that has none a route. */
    static void createSceneDataModel(SceneInfo scene) {
        for (CheckMainModelTypeEnum type : CheckMainModelTypeEnum.values()) {
            QFilter mine = new QFilter("scene", "=", scene.getPkId()).and("modeltype", "=", type.getCode());
            if (QueryServiceHelper.exists(ROUTE, mine.toArray())) {
                continue;
            }
            String table = ("t_" + type.getFormNum() + "_" + scene.getNumber()).toLowerCase(Locale.ROOT);
            Map<String, Object> route = new LinkedHashMap<>();
            route.put("scene", scene.getPkId());
            route.put("modeltype", type.getCode());
            route.put("formnum", type.getFormNum());
            route.put("table", table);
            route.put("dbtype", "orm");
            if (type == CheckMainModelTypeEnum.VOURCHER || type == CheckMainModelTypeEnum.BALANCE) {
                Map<String, Object> model = new LinkedHashMap<>();
                model.put("number", table);
                model.put("name", scene.getName() + "-" + type.getCode());
                model.put("type", ResourceTypeEnum.DataTable.getNumber());
                route.put("datamodel", MemoryStore.save("epdm_dm", model));
            }
            MemoryStore.save(ROUTE, route);
        }
    }

    /** The name a field of the detail rows has in the lists that show them: "d_" and the field. */
    public static String convertEntryFormName(String fieldKey) {
        return "d_" + fieldKey;
    }

    /** Removes the routes of the scenario and the data models registered for it. */
    public static void delSceneDataModel(long sceneId) {
        QFilter mine = new QFilter("scene", "=", sceneId);
        for (DynamicObject route : QueryServiceHelper.query(ROUTE, "datamodel", mine.toArray())) {
            if (route.getLong("datamodel") != 0L) {
                DeleteServiceHelper.delete("epdm_dm", new QFilter("id", "=", route.getLong("datamodel")).toArray());
            }
        }
        DeleteServiceHelper.delete(ROUTE, mine.toArray());
    }
}
