package kd.epm.epdm.business.balance;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.epm.epbs.business.userSelect.UserFormConfigHelper;
import kd.epm.epbs.common.user.UserFormConfigBean;

/**
 * The balance list (epdm_balance) and the lists that share its filters.
 */
public class EPMDBalanceServiceHelper {

    /** The per-user setting that holds the values common filter columns start with, by field. */
    public static final UserFormConfigBean COMMON_FILTER_CONFIG = new UserFormConfigBean(0L, "epdm_balance_commonfilter", null);

    /** Each common filter column starts with the value the user keeps for its field, if any. */
    public static void initCommonFilterColumnsDefaultValue(List<FilterColumn> columns) {
        Map<String, Object> values = UserFormConfigHelper.getConfig(COMMON_FILTER_CONFIG, Map.class);
        if (values == null) {
            return;
        }
        for (FilterColumn column : columns) {
            if (values.containsKey(column.getFieldName())) {
                column.setDefaultValue(values.get(column.getFieldName()));
            }
        }
    }
}
