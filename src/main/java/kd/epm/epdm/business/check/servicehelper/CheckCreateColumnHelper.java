package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;

/**
 * The columns check lists create, and the list filters that fall on the columns of detail rows (which
 * the list's own query cannot apply).
 */
public class CheckCreateColumnHelper {

    /** Dimensions that are not offered as check dimensions: the org, counterparty, period, account and currency. */
    public static final Set<String> excludeDimKeys = new HashSet<>(Arrays.asList("fentity", "flcp", "fperiod", "faccount", "fcurrency"));

    /** A list column for each column of the parameter, in its order. */
    public static List<IListColumn> createColumns(BeforeCreateListColumnsArgs args, CheckCreateColumnParam param) {
        List<IListColumn> columns = new ArrayList<>();
        for (Column column : param.getColumns().values()) {
            columns.add(new ListColumn(column.getPropertyKey()));
        }
        return columns;
    }

    /** The filters without those on detail columns. */
    public static List<QFilter> delDetailColumnQFilter(CheckCreateColumnParam param, List<QFilter> filters) {
        List<QFilter> kept = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter == null || !isDetail(param.getColumn(fieldOf(filter)), filter)) {
                kept.add(filter);
            }
        }
        return kept;
    }

    /** The list's filters on detail columns, on the fields of the detail rows. */
    public static List<QFilter> getDetailColumnQFilter(BillList billList, Function<String, Column> columnOf) {
        List<QFilter> detail = new ArrayList<>();
        for (QFilter filter : billList.getFilterParameter().getQFilters()) {
            Column column = filter == null ? null : columnOf.apply(fieldOf(filter));
            if (isDetail(column, filter)) {
                detail.add(new QFilter(column.getFieldKey(), filter.getCP(), filter.getValue()));
            }
        }
        return detail;
    }

    private static boolean isDetail(Column column, QFilter filter) {
        return column != null && column.isDetail() && column.getPropertyKey().equals(filter.getProperty());
    }

    private static String fieldOf(QFilter filter) {
        String property = filter.getProperty();
        return property.contains(".") ? property.substring(property.indexOf('.') + 1) : property;
    }
}
