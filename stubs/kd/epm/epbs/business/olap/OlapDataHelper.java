// Stand-in for the OLAP query of another app's multidimensional model (the reporting, consolidation and
// report platform apps): it answers from stored rows of the cube (epbs_olapdata {app, model (its shown
// number), bizmodel (a number, or none), a member number per dimension, a value per measure}).
package kd.epm.epbs.business.olap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class OlapDataHelper {

    /** The cube rows of the app's model (and business model, when given). */
    public static List<Map<String, Object>> queryCells(String app, String modelNumber, String bizModelNumber) {
        QFilter filter = new QFilter("app", "=", app).and("model", "=", modelNumber);
        if (bizModelNumber != null && !bizModelNumber.isEmpty()) {
            filter.and("bizmodel", "=", bizModelNumber);
        }
        return new ArrayList<>(MemoryStore.select("epbs_olapdata", new QFilter[]{filter}, null));
    }
}
