package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;

/**
 * The resource models of data models in the database of a link: a table per data model, named by its
 * number, with a column per field of the model.
 */
public class ResEditorUtil {

    private static final String NAME = "[A-Za-z][A-Za-z0-9_]*";

    /** Makes the table of each data model (by number) that the link's database lacks, and adds the columns a table lacks. */
    public static void buildResModel(DynamicObject link, List<String> dataModelNumbers, Long catalogId) {
        DBRoute route = new DBRoute(link.getString("number"));
        for (String number : dataModelNumbers) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle("epdm_dm", "id,number,fields", new QFilter("number", "=", number).toArray());
            if (model == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s不存在。", "DataModelServiceHelper_1", "epm-epdm-business"), number));
            }
            Set<String> columns = DataModelServiceHelper.get().queryTableColumns(name(number));
            List<String> missing = new ArrayList<>();
            for (DynamicObject field : model.getDynamicObjectCollection("fields")) {
                String column = name(field.getString("field"));
                if (!columns.contains(column)) {
                    missing.add(column + " " + (DataModelFieldDataTypeEnum.isNumberType(field.getString("datatype")) ? "decimal(23,10)" : "varchar(255)"));
                }
            }
            if (columns.isEmpty() && !missing.isEmpty()) {
                DB.execute(route, "create table " + name(number) + " (" + String.join(", ", missing) + ")", null);
            } else {
                for (String column : missing) {
                    DB.execute(route, "alter table " + name(number) + " add column " + column, null);
                }
            }
        }
    }

    /** A table or column name, lower case; anything but a plain name is refused. */
    private static String name(String name) {
        if (name == null || !name.matches(NAME)) {
            throw new KDBizException(String.format(ResManager.loadKDString("名称%s不合法。", "ResEditorUtil_1", "epm-epdm-business"), name));
        }
        return name.toLowerCase(Locale.ROOT);
    }
}
