package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;

/**
 * Check templates (rows of epml_checktmpl) and their catalogs (rows of epml_checktmplcatalog {number,
 * name, parent, checkscenario, sequence}): each scenario's catalogs hang under a root catalog
 * numbered "root". Templates are cached until their cache ("getCheckTmpl.") is cleared.
 */
public class CheckTmplHelper {

    private static final String CACHE = "getCheckTmpl.";

    /** Makes the scenario's root catalog when it has none. */
    public static void initRootNode(Long sceneId) {
        QFilter root = new QFilter("checkscenario", "=", sceneId).and("number", "=", "root");
        if (!QueryServiceHelper.exists("epml_checktmplcatalog", root.toArray())) {
            DynamicObject scene = QueryServiceHelper.queryOne("epml_checkscenario", "name", new QFilter("id", "=", sceneId).toArray());
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epml_checktmplcatalog");
            row.set("number", "root");
            row.set("name", scene == null ? "root" : scene.getString("name"));
            row.set("parent", 0L);
            row.set("checkscenario", sceneId);
            row.set("sequence", 0);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** The check dimensions a template keeps as "a,b,c". */
    public static List<String> getCheckDims(String checkdims) {
        List<String> dims = new ArrayList<>();
        for (String dim : checkdims == null ? new String[0] : checkdims.split(",")) {
            if (!dim.trim().isEmpty()) {
                dims.add(dim.trim());
            }
        }
        return dims;
    }

    /** The dimensions of the scenario's balance model a template can check (not the org, counterparty, period, account or currency). */
    public static Map<String, Field> getCheckDimsFields(Long sceneId) {
        Map<String, Field> fields = new LinkedHashMap<>(CheckSceneServiceHelper.loadSceneInfo(sceneId).getBalanceModel().getDimFieldMap());
        fields.keySet().removeAll(CheckCreateColumnHelper.excludeDimKeys);
        return fields;
    }

    /** The template of the id, or null. */
    public static CheckTmpl getCheckTmpl(long tmplId) {
        CheckTmpl cached = GlobalCacheServiceHelper.getTemporaryCache().get(CACHE + tmplId + ".");
        if (cached == null) {
            DynamicObject row = QueryServiceHelper.queryOne("epml_checktmpl", "number,name,status,checktype,myentity,opentity,checkdims",
                    new QFilter("id", "=", tmplId).toArray());
            if (row == null) {
                return null;
            }
            cached = new CheckTmpl(tmplId, row.getString("number"), row.getString("name"), row.getBoolean("status"),
                    CheckTmplTypeEnum.getByCode(row.getString("checktype")), row.getString("myentity") == null ? "fentity" : row.getString("myentity"),
                    row.getString("opentity") == null ? "flcp" : row.getString("opentity"), getCheckDims(row.getString("checkdims")));
            GlobalCacheServiceHelper.getTemporaryCache().put(CACHE + tmplId + ".", cached);
        }
        return cached;
    }
}
