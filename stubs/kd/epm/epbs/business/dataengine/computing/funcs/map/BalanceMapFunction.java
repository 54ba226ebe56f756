// Stand-in for the base module's balance mapping function of the data engine (kd.epm.epbs): the metric
// fields of a balance row, the fields the system fills, and the base-currency twin ("B" key) of each.
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BalanceMapFunction {

    public static final List<String> fields_balance_metric = Collections.unmodifiableList(Arrays.asList("fdebit", "fcredit", "fendbalance"));

    /** The fields the system fills on a balance row, not mapped by users. */
    public static final List<String> fields_system = Collections.unmodifiableList(Arrays.asList("fid", "fbatchno", "fsourcetype", "fcreatetime"));

    /** The base-currency twin of a metric field ("fdebit" gives "fdebit_b"), or the field itself. */
    public static String getBKey(String field, boolean isB) {
        return isB ? field + "_b" : field;
    }
}
