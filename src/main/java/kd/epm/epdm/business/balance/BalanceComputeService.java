/*
 * Computes balances for a plan's orgs over a period range. compute resolves the plan, periods and
 * orgs, and refuses to run when a compute log still shows any of the orgs as computing. It then
 * builds one parameterized voucher filter from the plan's filter rows and calls computeOrgPeriod
 * for each org and, within it, each period in ascending number order, so a period can build on the
 * balances just saved for the one before. Each org-period writes its log first, rebuilds its
 * computed rows, may copy them to the save-as table, and stores its BalanceComputeOrgBean as
 * submitinfo, which deleteDataRetry later reads back.
 */
package kd.epm.epdm.business.balance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataengine.computing.funcs.map.BalanceMapFunction;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant.ComputeBizType;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant.ComputeStatus;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant.SourceType;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.balance.BalanceComputeHelper.FiltersEntityKey;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

/**
 * Computes the balances of a plan's orgs over a range of periods from their vouchers, period by period:
 * a balance row per org, period and dimension values (account, currency, ...), its end balance being
 * the end balance it builds on plus debit less credit, in the vouchers' currency and in base currency
 * ("_b" metrics from the vouchers' local amounts). It builds on the period before, or at the org's
 * initial balance period on the plan's source period. The org's earlier computed balances of the period
 * are deleted first; every org and period gets a compute log, computing (B) until done (C) or failed (D). A plan that
 * saves as another model also puts the balances into that model's table.
 */
public class BalanceComputeService {

    /**
     * Route for the raw SQL in this class: the grouped voucher sums and the save-as table's delete
     * and inserts.
     */
    private static final DBRoute ROUTE = new DBRoute("epm");

    /**
     * Columns every period query reads; periodtype, periodyear and periodnumber order the periods
     * in periodRange, periodBefore and lastOfYear.
     */
    private static final String PERIOD_FIELDS = "id,number,periodoutline,periodtype,periodyear,periodnumber";

    /** The voucher column summed into each metric. */
    private static final Map<String, String> VOUCHER_AMOUNTS = new LinkedHashMap<>();

    static {
        // Maps each metric alias to the voucher column it sums. Insertion order fixes the order of
        // the sum columns in the select, and the keys are also the metrics that add() writes into
        // each balance.
        VOUCHER_AMOUNTS.put("fdebit", "fdebit");
        VOUCHER_AMOUNTS.put("fcredit", "fcredit");
        // The base-currency metrics take their sums from the vouchers' local-amount columns.
        VOUCHER_AMOUNTS.put(BalanceMapFunction.getBKey("fdebit", true), "fdebitlocal");
        VOUCHER_AMOUNTS.put(BalanceMapFunction.getBKey("fcredit", true), "fcreditlocal");
    }

    /** Computes a plan: {planId, number, success, message}. */
    public Map<String, Object> compute(Long planId, Long periodStartId, Long periodEndId, List<Long> orgIds, String taskId) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "epml_balance_plan");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("planId", planId);
        // When the plan is missing, the number falls back to the id's text, so the failure message
        // can still name the plan.
        result.put("number", plan == null ? String.valueOf(planId) : plan.getString("number"));
        try {
            if (plan == null) {
                throw new KDBizException(ResManager.loadKDString("计算方案不存在。", "BalanceComputeService_1", "epm-epdm-business"));
            }
            // Inclusive range sorted by period number; it is empty when either id matches no
            // period or the end's number is below the start's.
            List<DynamicObject> periods = periodRange(periodStartId, periodEndId);
            Map<Long, String> orgs = new LinkedHashMap<>();
            // Ids with no matching org drop out; the LinkedHashMap keeps the orgs sorted by
            // number, which is the order they are computed in.
            for (DynamicObject org : QueryServiceHelper.query("epml_accountorg", "id,number", new QFilter("id", "in", orgIds).toArray(), "number")) {
                orgs.put(org.getLong("id"), org.getString("number"));
            }
            if (periods.isEmpty() || orgs.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有可计算的期间或组织。", "BalanceComputeService_2", "epm-epdm-business"));
            }
            // Any log with status B for one of these orgs, whatever its plan, stops the whole run
            // before any log is written.
            Optional<String> computing = BalanceComputeLogHelper.existComputingOrg(new ArrayList<>(orgs.keySet()));
            if (computing.isPresent()) {
                throw new KDBizException(computing.get());
            }
            // Counts how many of fentity and fperiod are mapped from a source column to a target
            // column; below 2, saveAs could not limit its delete to the org and period. Example:
            // mappings from fentity and faccount only count 1 and fail.
            if (plan.getBoolean("saveas") && plan.getDynamicObject("tarmodel") != null && plan.getDynamicObjectCollection("mapping_entries").stream()
                    .filter(m -> m.getDynamicObject("tar_column") != null && m.getDynamicObject("src_column") != null)
                    .map(m -> m.getDynamicObject("src_column").getString("field")).filter(f -> "fentity".equals(f) || "fperiod".equals(f)).distinct().count() < 2) {
                throw new KDBizException(ResManager.loadKDString("另存模型的映射须包含组织和期间。", "BalanceComputeService_6", "epm-epdm-business"));
            }
            // The plan's filter entries and a new filter collection go to the helper; dimWhere
            // reads dimFilters after this call.
            FiltersEntityKey key = BalanceComputeHelper.filtersEntityKey;
            DynamicObjectCollection dimFilters = BalanceComputeHelper.buildFilterCollection(key);
            BalanceComputeHelper.getFiltersOrgs(plan.getDynamicObjectCollection(key.getEntity()), dimFilters, key);
            List<Object> dimParams = new ArrayList<>();
            // Built once and shared by every org-period; its parameters come after the org and
            // period ones in each voucher query.
            String dimWhere = dimWhere(dimFilters, key, dimParams);
            // Orgs outer, periods inner: all periods of one org finish before the next org starts,
            // and an exception from computeOrgPeriod leaves the later pairs uncomputed.
            for (Map.Entry<Long, String> org : orgs.entrySet()) {
                for (DynamicObject period : periods) {
                    computeOrgPeriod(plan, org.getKey(), org.getValue(), period, dimWhere, dimParams, taskId);
                }
            }
            result.put("success", true);
            result.put("message", String.format(ResManager.loadKDString("方案%1$s：%2$d个组织、%3$d个期间的余额计算完成。", "BalanceComputeService_3", "epm-epdm-business"),
                    plan.getString("number"), orgs.size(), periods.size()));
        } catch (KDBizException e) {
            // Only KDBizException is turned into a failed result; the message is prefixed with the
            // plan number kept in the result.
            result.put("success", false);
            result.put("message", String.format(ResManager.loadKDString("方案%1$s：%2$s", "BalanceComputeService_5", "epm-epdm-business"), result.get("number"), e.getMessage()));
        }
        return result;
    }

    /** The periods from start to end, in the start's outline. */
    private static List<DynamicObject> periodRange(Long startId, Long endId) {
        // queryOne gives null for an unknown id, which makes the range empty.
        DynamicObject start = QueryServiceHelper.queryOne("epml_period", PERIOD_FIELDS, new QFilter("id", "=", startId).toArray());
        DynamicObject end = QueryServiceHelper.queryOne("epml_period", PERIOD_FIELDS, new QFilter("id", "=", endId).toArray());
        if (start == null || end == null) {
            return Collections.emptyList();
        }
        // Only the start's outline is used; the end contributes just its number. Example: start
        // number 3 and end number 5 give the periods numbered 3, 4 and 5 of that outline.
        QFilter range = new QFilter("periodoutline", "=", start.getLong("periodoutline"))
                .and("periodnumber", ">=", start.getLong("periodnumber")).and("periodnumber", "<=", end.getLong("periodnumber"));
        return QueryServiceHelper.query("epml_period", PERIOD_FIELDS, range.toArray(), "periodnumber");
    }

    /** The conditions of a plan's filter rows other than orgs, on the voucher columns, values as parameters. */
    private static String dimWhere(DynamicObjectCollection dimFilters, FiltersEntityKey key, List<Object> params) {
        // Each condition starts with " and " so the result can be appended to the org and period
        // condition; rows without a field are skipped, and no rows give an empty string.
        StringBuilder where = new StringBuilder();
        for (DynamicObject row : dimFilters) {
            DynamicObject field = row.getDynamicObject(key.getField());
            if (field == null) {
                continue;
            }
            // Non-word characters are stripped from the field name before it is spliced into the
            // SQL as a column.
            String column = field.getString("field").replaceAll("\\W", "");
            String compare = row.getString(key.getCompare());
            // Normalizes the compare: null, empty or "=" become in, "<>" or "!=" become not in;
            // anything else must be is null or is not null or the row is rejected.
            compare = compare == null || compare.isEmpty() || "=".equals(compare) ? "in" : "<>".equals(compare) || "!=".equals(compare) ? "not in" : compare;
            if ("is null".equals(compare) || "is not null".equals(compare)) {
                where.append(" and ").append(column).append(' ').append(compare);
            } else if ("in".equals(compare) || "not in".equals(compare)) {
                // The split values are a set, so duplicates vanish and the placeholder count
                // equals the parameters added. Example: two distinct values give " and col in (?,
                // ?)" with two parameters appended in the set's order.
                Set<String> values = BalanceComputeHelper.splitValues(row.getString(key.getValue()));
                where.append(" and ").append(column).append(' ').append(compare).append(" (").append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(')');
                params.addAll(values);
            } else {
                // Any other compare, such as ">", fails the whole plan rather than being dropped.
                throw new KDBizException(String.format(ResManager.loadKDString("过滤设置的比较方式“%s”不支持余额计算。", "BalanceComputeService_4", "epm-epdm-business"), compare));
            }
        }
        return where.toString();
    }

    /**
     * Computes one org and period. It fills the bean with the periods and conditions involved and
     * saves a log in status B. It then deletes the period's earlier computed rows, seeds rows from
     * the begin period's end balances, adds the grouped voucher sums, derives the end balances and
     * saves. Last, it may copy the rows to the save-as model and marks the log done or failed.
     */
    private void computeOrgPeriod(DynamicObject plan, Long orgId, String orgNumber, DynamicObject period, String dimWhere, List<Object> dimParams, String taskId) {
        Map<String, String> properties = BalanceComputeHelper.balanceProperties();
        List<String> dims = BalanceComputeHelper.getDimFields();
        // Key dimensions exclude org and period, which are fixed for this call; the cleaned names
        // serve as SQL columns and as the order of every balance key.
        List<String> keyDims = dims.stream().filter(dim -> !"fperiod".equals(dim) && !"fentity".equals(dim))
                .map(dim -> dim.replaceAll("\\W", "")).collect(Collectors.toList());
        String periodNumber = period.getString("number");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "epml_accountorg");
        // The org's initial balance period is looked up by org number; with no record, initPeriod
        // stays false.
        DynamicObject initPeriod = QueryServiceHelper.queryOne("epml_balance_initp", "period", new QFilter("entity", "=", orgNumber).toArray());
        DynamicObject periodSrc = plan.getDynamicObject("periodsrc");

        BalanceComputeOrgBean bean = new BalanceComputeOrgBean();
        bean.setOrgId(orgId);
        bean.setOrgNumber(orgNumber);
        bean.setPeriod(periodNumber);
        bean.setTaskId(taskId);
        bean.setBasecurrency(org == null ? null : org.getString("basecurrency"));
        bean.setInitPeriod(initPeriod != null && periodNumber.equals(initPeriod.getString("period")));
        bean.setPeriodSrc(periodSrc == null ? null : periodSrc.getString("number"));
        // The previous period and last year's final period are recorded; of these only preClosed,
        // with periodSrc, can become the begin period below.
        bean.setPreClosed(numberOf(periodBefore(period)));
        bean.setLastYearLastClosed(numberOf(lastOfYear(period.getLong("periodtype"), period.getInt("periodyear") - 1)));
        bean.setBalanceDims(dims);
        bean.setBalanceTableName(DataModelPresetEnum.T_EPM_BALANCE.getNumber());
        // Parameters line up with the placeholders: org number, period number, then dimParams in
        // the order dimWhere added them.
        bean.setVoucherWhere("fentity = ? and fperiod = ?" + dimWhere);
        List<Object> voucherParams = new ArrayList<>(Arrays.asList(orgNumber, periodNumber));
        voucherParams.addAll(dimParams);
        bean.setVoucherParams(voucherParams);
        // Base periods keep first-seen order without duplicates or nulls. Example: source X, last
        // year's last Y and previous Y give "fperiod in (?, ?)" with parameters org, X, Y; no base
        // period at all gives "in (null)".
        Set<String> basePeriods = new LinkedHashSet<>();
        for (String basePeriod : new String[]{bean.getPeriodSrc(), bean.getLastYearLastClosed(), bean.getPreClosed()}) {
            if (basePeriod != null) {
                basePeriods.add(basePeriod);
            }
        }
        // These where strings, unlike voucherWhere, are only recorded in the log here; the queries
        // below use QFilter.
        bean.setBalanceWhere("fentity = ? and fperiod in (" + (basePeriods.isEmpty() ? "null" : String.join(", ", Collections.nCopies(basePeriods.size(), "?"))) + ")");
        List<Object> balanceParams = new ArrayList<>();
        balanceParams.add(orgNumber);
        balanceParams.addAll(basePeriods);
        bean.setBalanceParams(balanceParams);
        bean.setBalanceWhereCurPeriod("fentity = ? and fperiod = ?");
        bean.setDelBalanceWhere("fentity = ? and fperiod = ? and fsourcetype = ?");
        // Example: task T1, org O1 and period P3 give T1-O1-P3, and a null task id gives
        // null-O1-P3. Every row saved below carries it, and deleteDataRetry keeps the rows of this
        // batch.
        String batchNo = taskId + "-" + orgNumber + "-" + periodNumber;
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(BalanceComputeLogHelper.ENTITY);
        log.set("plan", plan.getPkValue());
        log.set("accountorg", orgId);
        log.set("period", period.getPkValue());
        log.set("batchno", batchNo);
        log.set("biztype", ComputeBizType.COMMON.getCode());
        log.set("status", ComputeStatus.B.getCode());
        log.set("createtime", TimeServiceHelper.now());
        // The log is saved in status B before any data changes, so existComputingOrg sees the org
        // as computing for the whole run.
        SaveServiceHelper.save(new DynamicObject[]{log});

        try {
            long time = System.currentTimeMillis();
            // Only rows of source type D for this org and period are deleted, so rows from other
            // sources stay and recomputing a period replaces its earlier computed rows.
            DeleteServiceHelper.delete(BalanceComputeHelper.BALANCE_ENTITY, new QFilter(properties.get("fentity"), "=", orgNumber)
                    .and(properties.get("fperiod"), "=", periodNumber).and(properties.get("fsourcetype"), "=", SourceType.D.getCode()).toArray());
            bean.setDelBalanceTime(System.currentTimeMillis() - time);

            time = System.currentTimeMillis();
            // At the org's initial period, balances start from the plan's source period, otherwise
            // from the period before; with neither, every balance starts at zero.
            String beginPeriod = bean.isInitPeriod() ? bean.getPeriodSrc() : bean.getPreClosed();
            Map<List<Object>, DynamicObject> balances = new LinkedHashMap<>();
            if (beginPeriod != null) {
                QFilter begin = new QFilter(properties.get("fentity"), "=", orgNumber).and(properties.get("fperiod"), "=", beginPeriod);
                for (DynamicObject row : QueryServiceHelper.query(BalanceComputeHelper.BALANCE_ENTITY, String.join(",", properties.values()), begin.toArray())) {
                    // Begin rows are keyed by their dimension values, read through the property
                    // map, so rows sharing a key merge into one balance.
                    DynamicObject balance = balanceOf(balances, keyOf(keyDims, dim -> row.get(properties.getOrDefault(dim, dim))), keyDims, properties);
                    for (boolean base : new boolean[]{false, true}) {
                        // The begin period's end balance, in both currencies, is added into the
                        // new row's end balance field; debit and credit are added to it later.
                        String end = properties.get(BalanceMapFunction.getBKey("fendbalance", base));
                        add(balance, end, row.get(end));
                    }
                }
            }
            // Example: key dims faccount and fcurrency give "select faccount, fcurrency,
            // sum(fdebit) as fdebit, …" grouped by faccount, fcurrency. With no key dims, the
            // length check drops the leading comma and the query returns one total row without
            // group by.
            StringBuilder select = new StringBuilder(String.join(", ", keyDims));
            VOUCHER_AMOUNTS.forEach((metric, column) -> select.append(select.length() == 0 ? "" : ", ").append("sum(").append(column).append(") as ").append(metric));
            String sql = "select " + select + " from " + DataModelPresetEnum.T_EPM_VOUCHER.getNumber() + " where " + bean.getVoucherWhere()
                    + (keyDims.isEmpty() ? "" : " group by " + String.join(", ", keyDims));
            // Each result row is read by column name, so a voucher group lands on the begin row
            // with equal key values or starts a new balance.
            for (Map<String, Object> sums : DB.query(ROUTE, sql, voucherParams.toArray(), DB::rows)) {
                DynamicObject balance = balanceOf(balances, keyOf(keyDims, sums::get), keyDims, properties);
                VOUCHER_AMOUNTS.keySet().forEach(metric -> add(balance, properties.get(metric), sums.get(metric)));
            }
            // Fills missing amounts with zero and sets end = begin end + debit − credit per
            // currency. Example: begin 100.00, debit 30.00 and credit 10.00 give 120.00; a key
            // with no vouchers carries 100.00 forward with zero debit and credit.
            for (DynamicObject balance : balances.values()) {
                for (boolean base : new boolean[]{false, true}) {
                    String debit = properties.get(BalanceMapFunction.getBKey("fdebit", base));
                    String credit = properties.get(BalanceMapFunction.getBKey("fcredit", base));
                    String end = properties.get(BalanceMapFunction.getBKey("fendbalance", base));
                    balance.set(debit, amount(balance.get(debit)));
                    balance.set(credit, amount(balance.get(credit)));
                    balance.set(end, amount(balance.get(end)).add((BigDecimal) balance.get(debit)).subtract((BigDecimal) balance.get(credit)));
                }
                // Org, period, batch and source type D are set on every row, including rows made
                // only from vouchers.
                balance.set(properties.get("fentity"), orgNumber);
                balance.set(properties.get("fperiod"), periodNumber);
                balance.set(properties.get("fbatchno"), batchNo);
                balance.set(properties.get("fsourcetype"), SourceType.D.getCode());
            }
            SaveServiceHelper.save(balances.values().toArray(new DynamicObject[0]));
            // This time covers seeding, summing and saving together.
            bean.setSumBalanceTimeByAccount(System.currentTimeMillis() - time);
            // The mapping was checked in compute, so saveAs can scope its delete to this org and
            // period.
            if (plan.getBoolean("saveas") && plan.getDynamicObject("tarmodel") != null) {
                time = System.currentTimeMillis();
                saveAs(plan, orgNumber, periodNumber, batchNo, balances.values(), properties);
                bean.setSaveAsTime(System.currentTimeMillis() - time);
            }

            // Status and delstatus both become C, and the bean with its timings becomes
            // submitinfo.
            log.set("status", ComputeStatus.C.getCode());
            log.set("delstatus", ComputeStatus.C.getCode());
            log.set("modifytime", TimeServiceHelper.now());
            log.set("submitinfo", JSONUtils.toJson(bean));
            SaveServiceHelper.save(new DynamicObject[]{log});
        } catch (RuntimeException e) {
            // a compute that breaks off is logged as failed, so that the org is not taken as computing
            log.set("status", ComputeStatus.D.getCode());
            // The exception is rethrown after this save, so compute processes no later org or
            // period.
            log.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{log});
            throw e;
        }
    }

    /**
     * Replaces the rows of the org and period in the table of the plan's target model by the balances, each
     * target field from its mapped balance field or its fixed value, with source type D and the batch number.
     */
    private static void saveAs(DynamicObject plan, String orgNumber, String periodNumber, String batchNo, Collection<DynamicObject> balances, Map<String, String> properties) {
        DynamicObject tarModel = plan.getDynamicObject("tarmodel");
        String table = DataModelServiceHelper.get().getTableName(tarModel);
        // A null primary-key field means no id column is filled on insert.
        DynamicObject pkField = BalanceComputeHelper.getDataModelPKField(D.l(tarModel.getPkValue()));
        Map<String, String> sources = new LinkedHashMap<>();
        Map<String, Object> fixedValues = new LinkedHashMap<>();
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // Target columns without a source get the entry's fixed text; those mapped from fentity or
        // fperiod also build the delete condition. Example: forg from fentity and fper from
        // fperiod give "where forg = ? and fper = ?" with the org and period numbers.
        for (DynamicObject mapping : plan.getDynamicObjectCollection("mapping_entries")) {
            DynamicObject tar = mapping.getDynamicObject("tar_column");
            DynamicObject src = mapping.getDynamicObject("src_column");
            if (tar == null) {
                continue;
            }
            String tarField = tar.getString("field").replaceAll("\\W", "");
            if (src == null) {
                fixedValues.put(tarField, mapping.getString("fixed_value"));
                continue;
            }
            sources.put(tarField, src.getString("field"));
            if ("fentity".equals(src.getString("field")) || "fperiod".equals(src.getString("field"))) {
                where.add(tarField + " = ?");
                params.add("fentity".equals(src.getString("field")) ? orgNumber : periodNumber);
            }
        }
        // Removes every row of the org and period in the target table, whatever its source type,
        // before the new rows go in.
        DB.execute(ROUTE, "delete from " + table + " where " + String.join(" and ", where), params.toArray());
        for (DynamicObject balance : balances) {
            Map<String, Object> values = new LinkedHashMap<>();
            // Mapped values come from the balance through the property map; fixed values added
            // after them override a mapped value for the same column, and fsourcetype and fbatchno
            // override both.
            sources.forEach((tarField, srcField) -> values.put(tarField, balance.get(properties.getOrDefault(srcField, srcField))));
            values.putAll(fixedValues);
            values.put("fsourcetype", SourceType.D.getCode());
            values.put("fbatchno", batchNo);
            if (pkField != null) {
                // A new global id per row when the model has a primary-key field.
                values.put(pkField.getString("field"), DBServiceHelper.genGlobalLongId());
            }
            // One insert per balance, with the columns in the map's insertion order matching the
            // values.
            DB.execute(ROUTE, "insert into " + table + " (" + String.join(", ", values.keySet()) + ") values ("
                    + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", values.values().toArray());
        }
    }

    /** The values of the dimensions, read by column. */
    private static List<Object> keyOf(List<String> keyDims, Function<String, Object> valueOfDim) {
        // Values follow keyDims order, so keys built from begin rows and from voucher sums compare
        // element by element.
        List<Object> key = new ArrayList<>();
        keyDims.forEach(dim -> key.add(valueOfDim.apply(dim)));
        return key;
    }

    private static DynamicObject balanceOf(Map<List<Object>, DynamicObject> balances, List<Object> key, List<String> keyDims, Map<String, String> properties) {
        // Creates a balance the first time a key appears and sets its dimension properties from
        // the key; later calls return the same object to accumulate into.
        return balances.computeIfAbsent(key, k -> {
            DynamicObject balance = BusinessDataServiceHelper.newDynamicObject(BalanceComputeHelper.BALANCE_ENTITY);
            for (int i = 0; i < keyDims.size(); i++) {
                balance.set(properties.getOrDefault(keyDims.get(i), keyDims.get(i)), k.get(i));
            }
            return balance;
        });
    }

    private static void add(DynamicObject balance, String property, Object value) {
        // Both the current and the added value pass through amount, so null on either side counts
        // as zero.
        balance.set(property, amount(balance.get(property)).add(amount(value)));
    }

    private static BigDecimal amount(Object value) {
        // Null becomes 0.00; other values are parsed from their text and rounded to two places
        // half up, e.g. 12.345 becomes 12.35. Text that is not a number throws
        // NumberFormatException.
        return (value == null ? BigDecimal.ZERO : new BigDecimal(value.toString())).setScale(2, RoundingMode.HALF_UP);
    }

    private static String numberOf(DynamicObject period) {
        // A missing period leaves the bean field null, which drops it from the base periods.
        return period == null ? null : period.getString("number");
    }

    /** The period of the same type just before the given one. */
    private static DynamicObject periodBefore(DynamicObject period) {
        // Candidates share the type and lie in an earlier year, or the same year with a lower
        // number; the highest year, then number, wins. Example: number 1 of year Y yields the
        // highest-numbered period of year Y−1, or null if none. The outline is not filtered.
        int year = period.getInt("periodyear");
        QFilter earlier = new QFilter("periodtype", "=", period.getLong("periodtype")).and(new QFilter("periodyear", "<", year)
                .or(new QFilter("periodyear", "=", year).and("periodnumber", "<", period.getLong("periodnumber"))));
        return QueryServiceHelper.query("epml_period", PERIOD_FIELDS, earlier.toArray()).stream()
                .max(Comparator.comparingLong((DynamicObject p) -> p.getLong("periodyear")).thenComparingLong(p -> p.getLong("periodnumber"))).orElse(null);
    }

    /** The last period of the type in the year. */
    private static DynamicObject lastOfYear(long periodType, int year) {
        // Called with the previous year; returns null when that year has no period of the type.
        QFilter ofYear = new QFilter("periodtype", "=", periodType).and("periodyear", "=", year);
        return QueryServiceHelper.query("epml_period", PERIOD_FIELDS, ofYear.toArray()).stream()
                .max(Comparator.comparingLong(p -> p.getLong("periodnumber"))).orElse(null);
    }

    /** Deletes again the earlier computed balances that a compute failed to delete, and marks the deletion done. */
    public void deleteDataRetry(Long logId) {
        // Takes the org, period and timings from the log's submitinfo, which computeOrgPeriod
        // writes only when a compute finishes.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, BalanceComputeLogHelper.ENTITY);
        BalanceComputeOrgBean bean = JSONUtils.parse(log.getString("submitinfo"), BalanceComputeOrgBean.class);
        Map<String, String> properties = BalanceComputeHelper.balanceProperties();
        long time = System.currentTimeMillis();
        // Deletes computed rows of the org and period except those of this log's batch. Example:
        // with batch T1-O1-P3, rows from T0-O1-P3 go and the T1-O1-P3 rows stay.
        DeleteServiceHelper.delete(BalanceComputeHelper.BALANCE_ENTITY, new QFilter(properties.get("fentity"), "=", bean.getOrgNumber())
                .and(properties.get("fperiod"), "=", bean.getPeriod()).and(properties.get("fsourcetype"), "=", SourceType.D.getCode())
                .and(properties.get("fbatchno"), "<>", log.getString("batchno")).toArray());
        // The timing is replaced with this deletion's, then delstatus C and the new submitinfo are
        // saved.
        bean.setDelBalanceTime(System.currentTimeMillis() - time);
        log.set("delstatus", ComputeStatus.C.getCode());
        log.set("modifytime", TimeServiceHelper.now());
        log.set("submitinfo", JSONUtils.toJson(bean));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
