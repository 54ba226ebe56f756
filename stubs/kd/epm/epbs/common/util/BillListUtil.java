// Stand-in for the base module's list helper (kd.epm.epbs): a text column not bound to an entity field
// (with a header, and the filter type of its values), and the flexible dimensions of columns.
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

public class BillListUtil {

    public static IListColumn createDynamicTextListColumn(String key, String caption) {
        ListColumn column = new ListColumn(key);
        column.setCaption(new LocaleString(caption));
        return column;
    }

    /** A text column whose values filter as the type (its filter type is the host's concern). */
    public static IListColumn createDynamicTextListColumnByFilter(String key, String caption, String filterType) {
        return createDynamicTextListColumn(key, caption);
    }

    /** The flexible dimensions under the name: the keys of the columns. */
    public static Map<String, Object> getExtendedFlexDimensions(String name, List<IListColumn> columns) {
        Map<String, Object> dimensions = new LinkedHashMap<>();
        dimensions.put(name, columns.stream().map(IListColumn::getListFieldKey).collect(Collectors.toList()));
        return dimensions;
    }
}
