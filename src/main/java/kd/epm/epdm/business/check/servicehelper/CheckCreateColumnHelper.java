package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;

/**
 * The columns check lists create, their captions and order, and the list filters that fall on the
 * columns of detail rows (which the list's own query cannot apply).
 */
public class CheckCreateColumnHelper {

    /** Dimensions that are not offered as check dimensions: the org, counterparty, period, account and currency. */
    public static final Set<String> excludeDimKeys = new HashSet<>(Arrays.asList("fentity", "flcp", "fperiod", "faccount", "fcurrency"));

    /** The captions of the columns every check record has. */
    public static final Map<String, MultiLangEnumBridge> presetColumns = new LinkedHashMap<>();

    /** The fields of a detail row of a check record that the detail report shows, with their captions. */
    public static final Map<String, MultiLangEnumBridge> detailReportEntryKeys = new LinkedHashMap<>();

    /** The extra fields of the balance model that the balance list shows. */
    public static final List<String> balanceReportITKeys = Collections.singletonList(BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getField());

    public static final List<String> SUMREPORT_FIRST_COLUMNS = Arrays.asList("billno", "checktmpl", "checkstatus", "confirmtype", "fentity", "flcp");

    public static final List<String> SUMREPORT_LAST_COLUMNS = Arrays.asList("checkmodifier", "checkmodifytime");

    public static final List<String> DETAIL_FIRST_COLUMNS = Arrays.asList("billno", "checkstatus", "confirmtype", "checktmpl", "diffamount");

    public static final List<String> DETAIL_LAST_COLUMNS = Arrays.asList(BaseDataFieldEnum.SYSTEM_FIELD_FSRCPERIOD.getField(), "checkmodifier", "checkmodifytime");

    public static final List<String> BALANCE_FIRST_COLUMNS = Arrays.asList(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(), "checktmpl", "fentity", "flcp", "fperiod", "fcurrency");

    public static final List<String> BALANCE_LAST_COLUMNS = Collections.singletonList(BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getField());

    static {
        presetColumns.put("diffamount", new MultiLangEnumBridge("差异金额", "CheckCreateColumnHelper_1", "epm-epdm-business"));
        presetColumns.put("checkmodifier.name", new MultiLangEnumBridge("确认人", "CheckCreateColumnHelper_2", "epm-epdm-business"));
        presetColumns.put("checkmodifytime", new MultiLangEnumBridge("确认时间", "CheckCreateColumnHelper_3", "epm-epdm-business"));
        detailReportEntryKeys.put("checkstatus", new MultiLangEnumBridge("确认状态", "CheckCreateColumnHelper_4", "epm-epdm-business"));
        detailReportEntryKeys.put("diff", new MultiLangEnumBridge("差异类型", "CheckCreateColumnHelper_5", "epm-epdm-business"));
    }

    /** A list column for each column of the parameter, in its order. */
    public static List<IListColumn> createColumns(BeforeCreateListColumnsArgs args, CheckCreateColumnParam param) {
        List<IListColumn> columns = new ArrayList<>();
        for (Column column : param.getColumns().values()) {
            ListColumn listColumn = new ListColumn(column.getPropertyKey());
            listColumn.setCaption(column.getCaption());
            columns.add(listColumn);
        }
        return columns;
    }

    /** The columns of the preset fields take their captions in the user's language. */
    public static void dealColumnMutLangue(BeforeCreateListColumnsArgs args) {
        for (IListColumn column : args.getListColumns()) {
            MultiLangEnumBridge caption = presetColumns.get(column.getListFieldKey());
            if (caption != null) {
                column.setCaption(new LocaleString(caption.loadKDString()));
            }
        }
    }

    /** Puts the columns of the first keys first and of the last keys last, in the order of those lists. */
    public static void dealColumnOrder(List<IListColumn> columns, List<String> first, List<String> last) {
        columns.sort((a, b) -> Integer.compare(rank(a.getListFieldKey(), first, last), rank(b.getListFieldKey(), first, last)));
    }

    /** Puts the first fields first and the last fields last, in the order of those lists. */
    public static void dealFieldsOrder(List<String> fields, List<String> first, List<String> last) {
        fields.sort((a, b) -> Integer.compare(rank(a, first, last), rank(b, first, last)));
    }

    /** A field's place: those of the first list by their index, then the others, then those of the last list. */
    private static int rank(String field, List<String> first, List<String> last) {
        if (first.contains(field)) {
            return first.indexOf(field) - first.size();
        }
        return last.contains(field) ? 1 + last.indexOf(field) : 0;
    }

    /** The filters without those on detail columns. */
    public static List<QFilter> delDetailColumnQFilter(CheckCreateColumnParam param, List<QFilter> filters) {
        List<QFilter> kept = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter == null || !isDetail(param.getColumn(filter.getProperty()), filter)) {
                kept.add(filter);
            }
        }
        return kept;
    }

    /** The list's filters on detail columns, on the fields of the detail rows. */
    public static List<QFilter> getDetailColumnQFilter(BillList billList, Function<String, Column> columnOf) {
        return getDetailColumnQFilter(billList.getFilterParameter().getQFilters(), columnOf);
    }

    /** The filters on detail columns, on the fields of the detail rows. */
    public static List<QFilter> getDetailColumnQFilter(List<QFilter> filters, Function<String, Column> columnOf) {
        List<QFilter> detail = new ArrayList<>();
        for (QFilter filter : filters) {
            Column column = filter == null ? null : columnOf.apply(filter.getProperty());
            if (isDetail(column, filter)) {
                detail.add(new QFilter(column.getFieldKey(), filter.getCP(), filter.getValue()));
            }
        }
        return detail;
    }

    private static boolean isDetail(Column column, QFilter filter) {
        return column != null && column.isDetail() && column.getPropertyKey().equals(filter.getProperty());
    }
}
