/*
 * Writes one spreadsheet row into the table of the scheme's data model, either by updating stored
 * rows matched on the scheme's candidate keys or by inserting a new row. The update modes try the
 * update first: OVERRIDE fails when no row matches, and OVERRIDE_NEW falls through to the insert.
 * save returns null on success, or a localized message carrying the row number it takes out of the
 * row's "#row" entry.
 */
package kd.epm.epdm.business.importscheme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;
import kd.epm.epdm.common.enums.ImportDBTypeEnum;

/**
 * The import into a data model's table (ClickHouse: of the data warehouse): a new row is inserted (with
 * a new id where the table has "fid" and the file none); an update matches stored rows by the scheme's
 * candidate keys.
 */
public class EPDMDataModelImportService extends EPDMAbstractImportService {

    public EPDMDataModelImportService(Long schemeId, long logId) {
        super(schemeId, logId);
    }

    @Override
    protected String save(DynamicObject scheme, Map<String, Object> row, EPDMImportLogConstant.ImportTypeEnum type) {
        // The "#row" entry is removed before any SQL is built, so it never becomes a column; it is
        // used only in messages.
        Object line = row.remove("#row");
        String table = DataModelServiceHelper.get().getTableName(scheme.getDynamicObject("datamodel"));
        // dbtype is inherited. ClickHouse rows go to the data warehouse route, and every other
        // type goes to the "epm" route.
        DBRoute route = dbtype == ImportDBTypeEnum.CLICKHOUSE ? EPDMConstant.getDWRoute() : new DBRoute("epm");
        try {
            if (type == EPDMImportLogConstant.ImportTypeEnum.OVERRIDE || type == EPDMImportLogConstant.ImportTypeEnum.OVERRIDE_NEW) {
                List<String> keys = new ArrayList<>();
                scheme.getDynamicObjectCollection("entryentity").stream().filter(entry -> entry.getBoolean("iscandidatekey"))
                        .forEach(entry -> keys.add(entry.getString("fieldname")));
                // A row with no candidate key, or with a null key value, is rejected, because "key
                // = ?" with a null would match no row.
                if (keys.isEmpty() || keys.stream().anyMatch(key -> row.get(key) == null)) {
                    return String.format(ResManager.loadKDString("第%1$s行：候选键没有值，不能匹配数据。", "EPDMDataModelImportService_1", "epm-epml-business"), line);
                }
                StringJoiner sets = new StringJoiner(", ");
                StringJoiner where = new StringJoiner(" and ");
                List<Object> params = new ArrayList<>();
                // Non-key fields become SET terms and key fields become WHERE terms. The SET
                // values are added to params first, matching the order of the placeholders: row
                // {fcode: A, fval: 5} with keys [fcode] gives "update t set fval = ? where fcode =
                // ?" and params [5, A].
                row.forEach((field, value) -> {
                    if (!keys.contains(field)) {
                        sets.add(field + " = ?");
                        params.add(value);
                    }
                });
                keys.forEach(key -> {
                    where.add(key + " = ?");
                    params.add(row.get(key));
                });
                // When every field is a key there is nothing to set, so a select checks whether
                // the row exists, and a hit counts as one row updated.
                int updated = sets.length() == 0
                        ? (DB.query(route, "select 1 from " + table + " where " + where, params.toArray(), (ResultSetHandler<Boolean>) rs -> rs.next()) ? 1 : 0)
                        : DB.execute(route, "update " + table + " set " + sets + " where " + where, params.toArray());
                if (updated > 0) {
                    return null;
                }
                if (type == EPDMImportLogConstant.ImportTypeEnum.OVERRIDE) {
                    return String.format(ResManager.loadKDString("第%1$s行：系统中没有匹配的数据。", "EPDMDataModelImportService_2", "epm-epml-business"), line);
                }
            }
            Map<String, Object> values = new LinkedHashMap<>(row);
            Set<String> columns = DataModelServiceHelper.get().queryTableColumns(table);
            // An id is generated only when the table has an fid column and the row gives none.
            if (columns.contains("fid") && !values.containsKey("fid")) {
                values.put("fid", DBServiceHelper.genGlobalLongId());
            }
            // One placeholder per value. The LinkedHashMap keeps keySet and values in the same
            // order, so columns line up with their values.
            String marks = String.join(", ", java.util.Collections.nCopies(values.size(), "?"));
            DB.execute(route, "insert into " + table + " (" + String.join(", ", values.keySet()) + ") values (" + marks + ")", values.values().toArray());
            return null;
        } catch (RuntimeException e) {
            // Runtime failures become a message for this row instead of stopping the import.
            return String.format(ResManager.loadKDString("第%1$s行：%2$s", "EPDMDataModelImportService_3", "epm-epml-business"), line, e.getMessage());
        }
    }
}
