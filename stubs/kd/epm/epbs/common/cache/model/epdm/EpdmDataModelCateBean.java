// Stand-in for the base module's cached catalog of data models (kd.epm.epbs): its id and parent; it walks up
// from itself through its parents.
package kd.epm.epbs.common.cache.model.epdm;

import java.util.Map;
import java.util.function.Predicate;

public class EpdmDataModelCateBean {

    private final long id;

    private final long parentId;

    private final Map<Long, EpdmDataModelCateBean> catalogs;

    EpdmDataModelCateBean(long id, long parentId, Map<Long, EpdmDataModelCateBean> catalogs) {
        this.id = id;
        this.parentId = parentId;
        this.catalogs = catalogs;
    }

    public long getId() {
        return id;
    }

    /** Hands this catalog, then each catalog above it, to the visitor until it answers false. */
    public void iterateUpContainSelf(Predicate<EpdmDataModelCateBean> visitor) {
        for (EpdmDataModelCateBean node = this; node != null && visitor.test(node); node = catalogs.get(node.parentId)) {
            // walks up
        }
    }
}
