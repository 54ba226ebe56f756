// Stand-in for the base module's tree helpers (kd.epm.epbs): the text a node shows.
package kd.epm.epbs.common.tree;

import kd.bos.algo.Row;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class TreeBuilderUtils {

    public static String getShowText(ShowTypeEnum showType, Row row) {
        return showType == ShowTypeEnum.NUMNAME ? row.getString("number") + " " + row.getString("name") : row.getString("name");
    }
}
