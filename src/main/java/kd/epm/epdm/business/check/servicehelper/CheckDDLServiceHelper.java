package kd.epm.epdm.business.check.servicehelper;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * The data models of a scenario: a route (a row of epml_checkroute {scene, modeltype, formnum, table,
 * datamodel, iscdatamodel, dbtype}) for each of its models, stored through the model's form; its voucher,
 * balance and elimination entry models are registered as data models (rows of epdm_dm) named by their
 * tables, each route naming its data model (also the integration platform's resource of it).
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
            DynamicObject route = BusinessDataServiceHelper.newDynamicObject(ROUTE);
            route.set("scene", scene.getPkId());
            route.set("modeltype", type.getCode());
            route.set("formnum", type.getFormNum());
            route.set("table", table);
            route.set("dbtype", "orm");
            if (type == CheckMainModelTypeEnum.VOURCHER || type == CheckMainModelTypeEnum.BALANCE || type == CheckMainModelTypeEnum.ELIMINATE) {
                DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epdm_dm");
                model.set("number", table);
                model.set("name", scene.getName() + "-" + type.getCode());
                model.set("type", ResourceTypeEnum.DataTable.getNumber());
                SaveServiceHelper.save(new DynamicObject[]{model});
                route.set("datamodel", model.getPkValue());
                route.set("iscdatamodel", model.getPkValue());
            }
            SaveServiceHelper.save(new DynamicObject[]{route});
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
