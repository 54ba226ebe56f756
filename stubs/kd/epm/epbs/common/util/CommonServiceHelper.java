// Stand-in for the base module's metadata helper (kd.epm.epbs): the basedata field of a bill that refers
// to an entity.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class CommonServiceHelper {

    /** The field of the bill referring to the base entity, or null. */
    public static String getRefField(String baseEntityId, String billFormId) {
        for (IDataEntityProperty property : MetadataServiceHelper.getDataEntityType(billFormId).getProperties()) {
            if (property instanceof BasedataProp && baseEntityId.equals(((BasedataProp) property).getBaseEntityId())) {
                return property.getName();
            }
        }
        return null;
    }
}
