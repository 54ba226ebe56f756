package kd.epm.epdm.business.check.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;

/**
 * The amount fields of a scenario's balance model, by kind: the balance at the start of the period,
 * what happened in it, the balance at its end, each also in base currency ("fbc"), and each also as
 * the summary (net) amount ("_s") that cash flow checks compare.
 */
public class CheckBalanceHelper {

    public static final Set<String> beginPeriodFields = of("fbpbalance", BaseDataFieldEnum.METRIC_FIELD_FBPBALANCE_S.getField());

    public static final Set<String> currentPeriodFields = of("fcurperiod", BaseDataFieldEnum.METRIC_FIELD_FCURPERIOD_S.getField());

    public static final Set<String> endPeriodFields = of("fendingbalance", BaseDataFieldEnum.METRIC_FIELD_FENDINGBALANCE_S.getField());

    public static final Set<String> beginPeriodBaseFields = of("fbcbpbalance", BaseDataFieldEnum.METRIC_FIELD_FBCBPBALANCE_S.getField());

    public static final Set<String> currentPeriodBaseFields = of("fbccurperiod", BaseDataFieldEnum.METRIC_FIELD_FBCCURPERIOD_S.getField());

    public static final Set<String> endPeriodBaseFields = of("fbcendingbalance", BaseDataFieldEnum.METRIC_FIELD_FBCENDINGBALANCE_S.getField());

    public static final Set<String> balanceAmountFields = new LinkedHashSet<>();

    static {
        balanceAmountFields.addAll(beginPeriodFields);
        balanceAmountFields.addAll(currentPeriodFields);
        balanceAmountFields.addAll(endPeriodFields);
        balanceAmountFields.addAll(beginPeriodBaseFields);
        balanceAmountFields.addAll(currentPeriodBaseFields);
        balanceAmountFields.addAll(endPeriodBaseFields);
    }

    private static Set<String> of(String... fields) {
        return new LinkedHashSet<>(Arrays.asList(fields));
    }
}
