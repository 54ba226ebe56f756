// Stand-in for the base module's import of exported resources (kd.epm.epbs): a data object of an entity is
// stored in place of the row of its id.
package kd.epm.epbs.business.dataimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FileResourceImportHelper {

    public static void importByDynamic(DynamicObject object, String entityName) {
        SaveServiceHelper.save(new DynamicObject[]{object});
    }
}
