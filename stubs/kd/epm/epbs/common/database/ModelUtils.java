// Stand-in for the base module's model helper of the database layer (kd.epm.epbs): a column label fit to
// follow "as" in SQL, the check of the name of a table to make, and the details (JSON) of a data model's
// resource on the integration platform.
package kd.epm.epbs.common.database;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.db.DBRoute;

public class ModelUtils {

    /** The label with every character but letters (of any script), digits and "_" dropped; one starting with a digit gets "_" before it. */
    public static String validityASLabel(String label) {
        String valid = label.replaceAll("[^\\p{L}\\p{N}_]", "");
        return !valid.isEmpty() && Character.isDigit(valid.charAt(0)) ? "_" + valid : valid;
    }

    /** Refuses a field code that is not a plain name (a letter, then letters, digits, "_"). */
    public static void validityField(String field) {
        if (field == null || !field.matches("[A-Za-z][A-Za-z0-9_]*")) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段编码%s不合法，只能由字母、数字和下划线组成，以字母开头。", "ModelUtils_3", "epm-epbs-common"), field));
        }
    }

    /** Refuses a table name that is not a plain name (a letter, then letters, digits, "_") or a table the database has already. */
    public static void validityTable(String table) {
        if (table == null || !table.matches("[A-Za-z][A-Za-z0-9_]*")) {
            throw new EpbsDBException(String.format(ResManager.loadKDString("数据表名%s不合法。", "ModelUtils_1", "epm-epbs-common"), table));
        }
        List<Map<String, Object>> found = DB.query(new DBRoute("epm"), "select table_name from information_schema.tables where table_name = ?",
                new Object[]{table.toUpperCase(Locale.ROOT)}, DB::rows);
        if (!found.isEmpty()) {
            throw new EpbsDBException(String.format(ResManager.loadKDString("数据库中已存在数据表%s。", "ModelUtils_2", "epm-epbs-common"), table));
        }
    }

    /** The details of the resource: the record of its "details_tag" (a JSON array of one); empty when it has none. */
    public static JSONObject getDataModelDetails(DynamicObject resource) {
        String details = resource.getString("details_tag");
        return details == null || details.length() < 3 ? new JSONObject() : JSON.parseArray(details).getJSONObject(0);
    }
}
