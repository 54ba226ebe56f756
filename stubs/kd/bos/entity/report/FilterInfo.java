// Stand-in for the host platform's report filter (kd.bos): the filters of the report's head fields, and
// those the user set on its column heads.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final List<QFilter> headFilters = new ArrayList<>();

    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }
}
