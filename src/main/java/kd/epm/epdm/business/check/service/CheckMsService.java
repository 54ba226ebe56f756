/*
 * Each public entry point rebuilds its output for a scenario, template and period. It first
 * deletes what an earlier run stored, then reads voucher or check rows through
 * CheckDBServiceHelper and groups them in insertion-ordered maps. It then saves one head row per
 * group, followed by its child rows. check and balance share the nested Template, which loads a
 * check template once and prices each line by its account. check writes the records whose ids
 * batchAudit and elim read later: batchAudit updates details and then recomputes each named head
 * through sumConfirmed, while elim reads the records together with the org tree of a plan. Amounts
 * go through decimal, so null or blank values count as zero.
 */
package kd.epm.epdm.business.check.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.common.check.enums.CheckConfirmTypeEnum;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;
import kd.epm.epdm.common.check.enums.ElimReportTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;

/**
 * The check micro service (epml.CheckService): checks, computes balances, confirms details and
 * eliminates, over the models of a scenario. Its input is a voucher model row per voucher line {fentity
 * (the org), flcp (the counterparty), faccount (an account number), fcurrency, fperiod (a period
 * number), fdebitlocal, fcreditlocal, fsummarylocal, fnumber, ...}; a check template picks the lines of
 * its accounts and reads each line's amount from the field its detail row names.
 * <ul>
 * <li>check: for each pair of an own org and a counterparty, a check record (CHECKSUM {billno,
 * checktmpl, checkstatus, myamount, opamount, diffamount, my/op confamount and unconfamount, fentity,
 * flcp, fperiod, fscene, fcurrency, check dimensions}) of the lines the org booked against the
 * counterparty (its side) and those the counterparty booked against it (the other side), each line a
 * detail row (CHECKDETAIL {mainrecord, side, amount, checkstatus, diff, fsrcperiod, the line's
 * fields}); a pair of two own orgs is checked once, from the lower number. The template's earlier
 * records of the own orgs in the period are replaced.</li>
 * <li>balance: for each own org, a balance row (BALANCE) per counterparty, currency and check
 * dimension: what happened in the period (debit less credit; "_s": the template's amount), the
 * balance at its start (the end of the latest earlier period's row) and at its end; in base currency
 * ("fbc") the same, the amounts being local.</li>
 * <li>batchAudit: confirms detail rows (with a difference type) or takes the confirmation back; each
 * record then sums its confirmed and unconfirmed amounts per side and is confirmed when all its rows
 * are.</li>
 * <li>elim: for each check record of the template between two orgs of the elimination's scope, an
 * elimination entry (ELIMINATE, SUMMARY) of the elimination template with its lines (DETAIL): the org's
 * side credited, the other side debited, and a difference line (on the members of the template's first
 * difference row) when they differ; it belongs to the deepest merge org over both orgs. Entries not yet
 * pushed are replaced; a record with pushed entries keeps them.</li>
 * </ul>
 * Each answers the serialized result (tips, errors).
 */
public class CheckMsService {

    /**
     * The base columns of every voucher read. Template.lines copies this list and adds the
     * template's org, counterparty and dimension fields plus the scenario's head and line fields.
     */
    private static final List<String> VOUCHER_FIELDS = Arrays.asList("fentity", "flcp", "faccount", "fcurrency", "fperiod",
            "fdebitlocal", "fcreditlocal", "fsummarylocal", "fnumber");

    public String check(String checkParam) {
        CheckParam param = ObjectSerialUtil.deSerializedBytes(checkParam);
        long sceneId = param.getCheckScenario().p1;
        String period = param.getPeriod().p2;
        Set<String> mine = numbers(param.getMyOrgList());
        Set<String> others = numbers(param.getOpOrgList());
        CheckResult result = CheckResult.of();
        // Templates run in list order, and each adds one tip with the number of records it saved.
        for (Pair<Long, String> tmplPair : param.getCheckTmplList()) {
            Template tmpl = new Template(tmplPair.p1);
            // Ids of this template's earlier records in the period whose own org is one of the own
            // orgs. Their details are deleted before the records, so no detail is left pointing at
            // a removed record.
            List<Object> old = CheckDBServiceHelper.queryPrimaryKeys(sceneId, CheckMainModelTypeEnum.CHECKSUM, Arrays.asList(
                    new QFilter("fscene", "=", sceneId), new QFilter("checktmpl", "=", tmplPair.p1), new QFilter("fperiod", "=", period),
                    new QFilter(tmpl.myField, "in", mine)));
            CheckDBServiceHelper.delete(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL), Arrays.asList(new EPDMFilter("mainrecord", "in", old)));
            CheckDBServiceHelper.delete(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.CHECKSUM), Arrays.asList(new EPDMFilter("id", "in", old)));
            // Grouping key to the lines of one record, each line paired with its side flag;
            // LinkedHashMap keeps records in the order their first line is met.
            Map<List<String>, List<Object[]>> records = new LinkedHashMap<>();
            for (Map<String, Object> line : tmpl.lines(sceneId, period)) {
                String org = D.s(line.get(tmpl.myField));
                String counterparty = D.s(line.get(tmpl.opField));
                // Own side: the org is own and the counterparty is listed; when both orgs are in
                // both lists, only the line from the lower number passes. Example: own {A, B},
                // counterparties {A, B, C}: line A→B passes because "A" < "B"; line B→A fails and
                // is other side, so both go to record (A, B); line C→A is other side of (A, C).
                boolean mySide = mine.contains(org) && others.contains(counterparty) && (!mine.contains(counterparty) || !others.contains(org) || org.compareTo(counterparty) < 0);
                // Other side: the counterparty is own and the org is listed; a line passing
                // neither test is dropped.
                boolean opSide = !mySide && mine.contains(counterparty) && others.contains(org);
                if (mySide || opSide) {
                    // The key always starts with the own org and then the counterparty, whichever
                    // side the line is on, so both sides of a pair land in one record.
                    List<String> key = new ArrayList<>(Arrays.asList(mySide ? org : counterparty, mySide ? counterparty : org));
                    // Check dimension values follow in template order, so one org pair splits into
                    // one record per combination of dimension values.
                    tmpl.dims.forEach(dim -> key.add(D.s(line.get(dim))));
                    records.computeIfAbsent(key, k -> new ArrayList<>()).add(new Object[]{line, mySide});
                }
            }
            // Saved only after every line is grouped, since a record's totals need all of its
            // lines.
            records.forEach((key, lines) -> saveRecord(sceneId, period, tmpl, key, lines));
            result.addTip(String.format(ResManager.loadKDString("对账方案%1$s：生成%2$s条对账记录。", "CheckMsService_1", "epm-epdm-business"),
                    tmpl.number, records.size()));
        }
        return ObjectSerialUtil.toByteSerialized(result);
    }

    private void saveRecord(long sceneId, String period, Template tmpl, List<String> key, List<Object[]> lines) {
        BigDecimal my = BigDecimal.ZERO;
        BigDecimal op = BigDecimal.ZERO;
        for (Object[] line : lines) {
            BigDecimal amount = tmpl.amount((Map<String, Object>) line[0]);
            my = (Boolean) line[1] ? my.add(amount) : my;
            op = (Boolean) line[1] ? op : op.add(amount);
        }
        Map<String, Object> record = new LinkedHashMap<>();
        // "CK" plus a generated id; elim later uses this billno as the suffix of the entry number
        // and as its group key.
        record.put("billno", "CK" + GlobalIdUtil.genStringId());
        record.put("checktmpl", tmpl.id);
        record.put("checkstatus", CheckStatusEnum.unConfirm.getCode());
        record.put("myamount", my);
        record.put("opamount", op);
        record.put("diffamount", my.subtract(op));
        // A new record starts fully unconfirmed, so confirmed amounts are zero and unconfirmed
        // amounts equal the totals; sumConfirmed keeps these four in step afterwards.
        record.put("myconfamount", BigDecimal.ZERO);
        record.put("myunconfamount", my);
        record.put("opconfamount", BigDecimal.ZERO);
        record.put("opunconfamount", op);
        record.put(tmpl.myField, key.get(0));
        record.put(tmpl.opField, key.get(1));
        record.put("fperiod", period);
        record.put("fscene", sceneId);
        // Currency is taken from the group's first line, since currency is not part of the
        // grouping key.
        record.put("fcurrency", ((Map<String, Object>) lines.get(0)[0]).get("fcurrency"));
        for (int i = 0; i < tmpl.dims.size(); i++) {
            // Offset 2 because the key holds own org and counterparty before the dimensions.
            record.put(tmpl.dims.get(i), key.get(2 + i));
        }
        // The saved id becomes the mainrecord of each detail, which is how sumConfirmed and the
        // delete in check find them.
        Object recordId = CheckDBServiceHelper.save(sceneId, CheckMainModelTypeEnum.CHECKSUM, record);
        int seq = 0;
        for (Object[] line : lines) {
            // Each detail copies every field read for the line; an id column, if one was read, is
            // dropped so the detail is stored as its own row.
            Map<String, Object> detail = new LinkedHashMap<>((Map<String, Object>) line[0]);
            detail.remove("id");
            detail.put("mainrecord", recordId);
            detail.put("side", (Boolean) line[1] ? "my" : "op");
            detail.put("amount", tmpl.amount((Map<String, Object>) line[0]));
            // Keeps the line's own period as the source period.
            detail.put("fsrcperiod", detail.get("fperiod"));
            detail.put("checkstatus", CheckStatusEnum.unConfirm.getCode());
            detail.put("diff", 0L);
            // 1-based position of the detail within its record.
            detail.put("dseq", ++seq);
            CheckDBServiceHelper.save(sceneId, CheckMainModelTypeEnum.CHECKDETAIL, detail);
        }
    }

    public String balance(String checkParam) {
        CheckParam param = ObjectSerialUtil.deSerializedBytes(checkParam);
        long sceneId = param.getCheckScenario().p1;
        String period = param.getPeriod().p2;
        Set<String> orgs = numbers(param.getMyOrgList());
        CheckResult result = CheckResult.of();
        for (Pair<Long, String> tmplPair : param.getCheckTmplList()) {
            Template tmpl = new Template(tmplPair.p1);
            // Deletes this template's balance rows for the given orgs in the period, so a rerun
            // replaces them rather than adding to them.
            CheckDBServiceHelper.delete(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.BALANCE), Arrays.asList(new EPDMFilter("fscene", "=", sceneId)
                    .and(new EPDMFilter("checktmpl", "=", tmplPair.p1)).and(new EPDMFilter("fperiod", "=", period)).and(new EPDMFilter("fentity", "in", orgs))));
            Map<List<String>, BigDecimal[]> sums = new LinkedHashMap<>();
            for (Map<String, Object> line : tmpl.lines(sceneId, period)) {
                // Only the given orgs, read from fentity, are kept; the counterparty is not
                // filtered here as it is in check.
                if (orgs.contains(D.s(line.get("fentity")))) {
                    // Key order is org, counterparty, currency, then dimensions; saveBalance reads
                    // the key by these positions.
                    List<String> key = new ArrayList<>(Arrays.asList(D.s(line.get("fentity")), D.s(line.get("flcp")), D.s(line.get("fcurrency"))));
                    tmpl.dims.forEach(dim -> key.add(D.s(line.get(dim))));
                    BigDecimal[] sum = sums.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                    // Element 0 is debit less credit and element 1 the template amount. Example:
                    // debit 50 and credit 20 add 30 to element 0.
                    sum[0] = sum[0].add(decimal(line.get("fdebitlocal"))).subtract(decimal(line.get("fcreditlocal")));
                    sum[1] = sum[1].add(tmpl.amount(line));
                }
            }
            // One batch number per template run, stamped on every balance row that run saves.
            String batchNo = "BL" + GlobalIdUtil.genStringId();
            sums.forEach((key, sum) -> saveBalance(sceneId, period, tmpl, key, sum, batchNo));
            result.addTip(String.format(ResManager.loadKDString("对账方案%1$s：生成%2$s条余额。", "CheckMsService_2", "epm-epdm-business"),
                    tmpl.number, sums.size()));
        }
        return ObjectSerialUtil.toByteSerialized(result);
    }

    private void saveBalance(long sceneId, String period, Template tmpl, List<String> key, BigDecimal[] current, String batchNo) {
        // Joins the key with "|", e.g. [A, C, CNY] becomes "A|C|CNY"; the same group in other
        // periods has the same key, which is how its earlier rows are found.
        String groupKey = String.join("|", key);
        // Of this group's rows for earlier periods, with period numbers compared as strings, the
        // one with the greatest period number supplies the opening balances.
        Row before = CheckDBServiceHelper.query(CheckRecordHelper.getCheckBizModelQueryParam(sceneId, CheckMainModelTypeEnum.BALANCE,
                new LinkedHashSet<>(Arrays.asList("fperiod", "fendingbalance", "fendingbalance_s")), new QFilter("fscene", "=", sceneId),
                new QFilter("checktmpl", "=", tmpl.id), new QFilter("fgroupkey", "=", groupKey), new QFilter("fperiod", "<", period)))
                .stream().max((a, b) -> a.getString("fperiod").compareTo(b.getString("fperiod"))).orElse(null);
        // With no earlier row both openings are zero; otherwise each comes from the matching
        // ending balance, plain or "_s".
        BigDecimal[] begin = {before == null ? BigDecimal.ZERO : decimal(before.get("fendingbalance")), before == null ? BigDecimal.ZERO : decimal(before.get("fendingbalance_s"))};
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("fgroupkey", groupKey);
        row.put("checktmpl", tmpl.id);
        row.put("fentity", key.get(0));
        row.put("flcp", key.get(1));
        row.put("fcurrency", key.get(2));
        row.put("fperiod", period);
        for (int i = 0; i < tmpl.dims.size(); i++) {
            row.put(tmpl.dims.get(i), key.get(3 + i));
        }
        // Writes the same numbers under the "f" and "fbc" prefixes, each with a plain column
        // (debit less credit) and an "_s" column (template amount). Example: opening 100 and
        // current 30 give ending 130.
        for (String prefix : new String[]{"f", "fbc"}) {
            for (int i = 0; i < 2; i++) {
                String suffix = i == 0 ? "" : "_s";
                row.put(prefix + "bpbalance" + suffix, begin[i]);
                row.put(prefix + "curperiod" + suffix, current[i]);
                row.put(prefix + "endingbalance" + suffix, begin[i].add(current[i]));
            }
        }
        row.put("fbatchno", batchNo);
        row.put("fscene", sceneId);
        CheckDBServiceHelper.save(sceneId, CheckMainModelTypeEnum.BALANCE, row);
    }

    public String batchAudit(Map<String, Object> params) {
        long sceneId = D.l(params.get("sceneId"));
        // Only a Boolean true confirms; any other value, a missing key included, takes
        // confirmation back.
        boolean audit = Boolean.TRUE.equals(params.get("isAudit"));
        Collection<?> detailIds = (Collection<?>) params.get("detailIds");
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("checkstatus", audit ? CheckStatusEnum.confirm.getCode() : CheckStatusEnum.unConfirm.getCode());
        // Confirming stores the chosen difference type id; taking back resets it to 0.
        values.put("diff", audit ? D.l(params.get("diffId")) : 0L);
        // Taking back also clears the confirm type and chknumber.
        if (!audit) {
            values.put("confirmtype", CheckConfirmTypeEnum.none.getCode());
            values.put("chknumber", null);
        }
        values.put("checkmodifier", RequestContext.get().getCurrUserId());
        values.put("checkmodifytime", TimeServiceHelper.now());
        // Details are updated before the heads are summed, so sumConfirmed reads the new statuses.
        CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL), values, new QFilter("id", "in", detailIds));
        // Only the heads the caller names are recomputed, so headIds must cover the records that
        // own the given details.
        for (Object headId : (Collection<?>) params.get("headIds")) {
            sumConfirmed(sceneId, headId);
        }
        return ObjectSerialUtil.toByteSerialized(CheckResult.of().addTip(String.format(audit
                ? ResManager.loadKDString("%s条明细已确认。", "CheckMsService_3", "epm-epdm-business")
                : ResManager.loadKDString("%s条明细已取消确认。", "CheckMsService_4", "epm-epdm-business"), detailIds.size())));
    }

    /**
     * Sums the record's detail rows per side: confirmed, unconfirmed and all (its amounts and their
     * difference); the record is confirmed when all its rows are.
     */
    public static void sumConfirmed(long sceneId, Object headId) {
        // Index 0 is own confirmed, 1 own unconfirmed, 2 other confirmed and 3 other unconfirmed.
        BigDecimal[] amounts = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        // Starts true, so a record without detail rows is marked confirmed with zero amounts.
        boolean all = true;
        for (Row row : CheckDBServiceHelper.query(CheckRecordHelper.getCheckBizModelQueryParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL,
                new LinkedHashSet<>(Arrays.asList("side", "amount", "checkstatus")), new QFilter("mainrecord", "=", headId)))) {
            boolean confirmed = CheckStatusEnum.confirm.getCode().equals(row.getString("checkstatus"));
            // Any side other than "my" counts as other. Example: an unconfirmed other-side row
            // goes to index 2 + 1 = 3.
            int index = ("my".equals(row.getString("side")) ? 0 : 2) + (confirmed ? 0 : 1);
            amounts[index] = amounts[index].add(decimal(row.get("amount")));
            all &= confirmed;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("myconfamount", amounts[0]);
        values.put("myunconfamount", amounts[1]);
        values.put("opconfamount", amounts[2]);
        values.put("opunconfamount", amounts[3]);
        values.put("myamount", amounts[0].add(amounts[1]));
        values.put("opamount", amounts[2].add(amounts[3]));
        // Own total less other total, as saveRecord computes it.
        values.put("diffamount", amounts[0].add(amounts[1]).subtract(amounts[2]).subtract(amounts[3]));
        values.put("checkstatus", all ? CheckStatusEnum.confirm.getCode() : CheckStatusEnum.unConfirm.getCode());
        values.put("checkmodifier", RequestContext.get().getCurrUserId());
        values.put("checkmodifytime", TimeServiceHelper.now());
        CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.CHECKSUM), values, new QFilter("id", "=", headId));
    }

    public String elim(String serialized) {
        Map<String, Object> params = ObjectSerialUtil.deSerializedBytes(serialized);
        long sceneId = D.l(params.get("scene"));
        long checkTmplId = D.l(params.get("checkTmplId"));
        long elimTmplId = D.l(params.get("elimTmplId"));
        long planId = D.l(params.get("orgStructPlan"));
        // The period arrives as an id and is turned into its number, because records and entries
        // are matched by number.
        DynamicObject periodRow = QueryServiceHelper.queryOne("epml_period", "number", new QFilter("id", "=", params.get("period")).toArray());
        String period = periodRow == null ? null : periodRow.getString("number");
        // Only the map's values are used, as strings; its keys are ignored.
        Set<String> scope = ((Map<?, ?>) params.get("orgSimple")).values().stream().map(D::s).collect(Collectors.toSet());
        Set<String> merges = ((Map<?, ?>) params.get("MergeOrgs")).values().stream().map(D::s).collect(Collectors.toSet());
        DynamicObject elimTmpl = BusinessDataServiceHelper.loadSingle(elimTmplId, "epml_elinplan");
        CheckBizModelMultParam elimModel = new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.ELIMINATE);
        QFilter mineFilter = new QFilter("fscene", "=", sceneId).and("checktmpl", "=", checkTmplId).and("elimtmpl", "=", elimTmplId).and("fperiod", "=", period);
        // Ids of this run's summary entries that are still unpushed; their lines are deleted
        // first, then the entries themselves.
        List<Object> unpushed = CheckDBServiceHelper.queryPrimaryKeys(sceneId, CheckMainModelTypeEnum.ELIMINATE, Arrays.asList(mineFilter,
                new QFilter("reporttype", "=", ElimReportTypeEnum.SUMMARY.getType()), new QFilter("pushstatus", "=", CheckElimPushStatusEnum.UNPUSH.getStatus())));
        CheckDBServiceHelper.delete(elimModel, Arrays.asList(new EPDMFilter("mainrecord", "in", unpushed)));
        CheckDBServiceHelper.delete(elimModel, Arrays.asList(new EPDMFilter("id", "in", unpushed)));
        // Rows left after the deletes are pushed entries and their lines; their check records are
        // skipped below, so a record with pushed entries keeps them and gets no new entry.
        Set<Object> kept = CheckDBServiceHelper.query(CheckRecordHelper.getCheckBizModelQueryParam(sceneId, CheckMainModelTypeEnum.ELIMINATE,
                new LinkedHashSet<>(Arrays.asList("checkrecord")), mineFilter)).stream().map(row -> row.getLong("checkrecord")).collect(Collectors.toSet());
        // Members of the plan's org structure by id, used by belongOrg to climb to parents.
        Map<Long, MemberTreeNode> members = OrgStructPlanHelper.queryEffectiveMembers(OrgStructPlanHelper.getOrgStruct(planId), null, null, null);
        int count = 0;
        // Only records whose org and counterparty are both in the scope.
        for (Row record : CheckDBServiceHelper.query(CheckRecordHelper.getCheckBizModelQueryParam(sceneId, CheckMainModelTypeEnum.CHECKSUM,
                new LinkedHashSet<>(Arrays.asList("id", "billno", "fentity", "flcp", "fcurrency", "myamount", "opamount", "diffamount")),
                new QFilter("fscene", "=", sceneId), new QFilter("checktmpl", "=", checkTmplId), new QFilter("fperiod", "=", period),
                new QFilter("fentity", "in", scope), new QFilter("flcp", "in", scope)))) {
            // count counts only the records that got a new entry.
            if (!kept.contains(record.getLong("id"))) {
                saveEntry(sceneId, period, planId, elimTmpl, checkTmplId, record, belongOrg(members, merges, record.getString("fentity"), record.getString("flcp")));
                count++;
            }
        }
        return ObjectSerialUtil.toByteSerialized(CheckResult.of().addTip(String.format(ResManager.loadKDString("抵销方案%1$s：生成%2$s条抵销分录。",
                "CheckMsService_5", "epm-epdm-business"), elimTmpl.getString("number"), count)));
    }

    private void saveEntry(long sceneId, String period, long planId, DynamicObject elimTmpl, long checkTmplId, Row record, String belongOrg) {
        BigDecimal my = decimal(record.get("myamount"));
        BigDecimal op = decimal(record.get("opamount"));
        BigDecimal diff = decimal(record.get("diffamount"));
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("number", elimTmpl.getString("number") + "-" + record.getString("billno"));
        entry.put("orgstructplan", planId);
        entry.put("checktmpl", checkTmplId);
        entry.put("elimtmpl", elimTmpl.getPkValue());
        entry.put("checkrecord", record.getLong("id"));
        entry.put("fgroupkey", record.getString("billno"));
        entry.put("belongorg", belongOrg);
        entry.put("pushstatus", CheckElimPushStatusEnum.UNPUSH.getStatus());
        entry.put("fentity", record.getString("fentity"));
        entry.put("flcp", record.getString("flcp"));
        entry.put("fperiod", period);
        entry.put("fbasecurrency", record.getString("fcurrency"));
        // diff is own less other amount: a positive diff goes to the debit and a negative one to
        // the credit, so both equal the larger side. Example: own 100, other 80 gives debit 80 +
        // 20 = 100 and credit 100; own 80, other 100 gives debit 100 and credit 80 + 20 = 100.
        entry.put("debit", op.add(diff.signum() > 0 ? diff : BigDecimal.ZERO));
        entry.put("credit", my.add(diff.signum() < 0 ? diff.negate() : BigDecimal.ZERO));
        entry.put("creator", RequestContext.get().getCurrUserId());
        entry.put("createtime", TimeServiceHelper.now());
        entry.put("reporttype", ElimReportTypeEnum.SUMMARY.getType());
        // Summary entries have mainrecord 0; their lines point to the entry's saved id.
        entry.put("mainrecord", 0L);
        entry.put("fscene", sceneId);
        Object entryId = CheckDBServiceHelper.save(sceneId, CheckMainModelTypeEnum.ELIMINATE, entry);
        // The own org's line credits the own amount; the next line, with the orgs swapped, debits
        // the other amount.
        saveLine(sceneId, entry, entryId, record.getString("fentity"), record.getString("flcp"), BigDecimal.ZERO, my, null);
        saveLine(sceneId, entry, entryId, record.getString("flcp"), record.getString("fentity"), op, BigDecimal.ZERO, null);
        if (diff.signum() != 0) {
            // The template's first diff row, or null when it has none, in which case the
            // difference line gets no dimension members.
            DynamicObject diffRow = elimTmpl.getDynamicObjectCollection("diffs").isEmpty() ? null : elimTmpl.getDynamicObjectCollection("diffs").get(0);
            saveLine(sceneId, entry, entryId, record.getString("fentity"), record.getString("flcp"), diff.signum() > 0 ? diff : BigDecimal.ZERO,
                    diff.signum() < 0 ? diff.negate() : BigDecimal.ZERO, diffRow);
        }
    }

    private void saveLine(long sceneId, Map<String, Object> entry, Object entryId, String org, String counterparty, BigDecimal debit, BigDecimal credit, DynamicObject diffRow) {
        // Each line starts as a copy of every entry field, so it shares number, templates, period
        // and push status with its entry.
        Map<String, Object> line = new LinkedHashMap<>(entry);
        // Drops an id key if the entry map holds one, so the line is saved as a new row.
        line.remove("id");
        line.put("reporttype", ElimReportTypeEnum.DETAIL.getType());
        line.put("mainrecord", entryId);
        line.put("fentity", org);
        line.put("flcp", counterparty);
        line.put("debit", debit);
        line.put("credit", credit);
        if (diffRow != null) {
            // Each balancedim row sets that dimension's column on the line to its member number.
            diffRow.getDynamicObjectCollection("balancedim").forEach(dim -> line.put(dim.getString("dimnum"), dim.getString("membernum")));
        }
        CheckDBServiceHelper.save(sceneId, CheckMainModelTypeEnum.ELIMINATE, line);
    }

    /** The deepest merge org whose members hold both orgs; the org itself when none does. */
    private static String belongOrg(Map<Long, MemberTreeNode> members, Set<String> merges, String org, String counterparty) {
        // Both paths start at the org itself and climb to the top. Example: A under M1 under M2, B
        // under M1, merges {M1, M2}: M1 is the first number on A's path that is a merge and on B's
        // path.
        List<String> orgPath = path(members, org);
        List<String> counterpartyPath = path(members, counterparty);
        for (String number : orgPath) {
            if (merges.contains(number) && counterpartyPath.contains(number)) {
                return number;
            }
        }
        // Also the result when the org is not found among the members, since its path is then
        // empty.
        return org;
    }

    /** The member of the number and those above it, nearest first. */
    private static List<String> path(Map<Long, MemberTreeNode> members, String number) {
        List<String> path = new ArrayList<>();
        // Linear search by number; a number that is not found gives an empty path.
        MemberTreeNode node = members.values().stream().filter(member -> member.getNumber().equals(number)).findFirst().orElse(null);
        while (node != null) {
            path.add(node.getNumber());
            // Climbs by parent id and stops at a parent not in the map, such as the 0 of a top
            // member.
            node = members.get(node.getParentId());
        }
        return path;
    }

    private static Set<String> numbers(List<Pair<Long, String>> orgs) {
        // Keeps each org's number (p2), in order, once per number.
        return orgs.stream().map(org -> org.p2).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static BigDecimal decimal(Object value) {
        // Null or "" gives zero; any other value is parsed from its toString, and text that is not
        // a number throws NumberFormatException.
        return value == null || "".equals(value) ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** A check template: its org and counterparty fields, check dimensions, and the amount field of each account. */
    public static class Template {

        private final long id;

        private final String number;

        private final String myField;

        private final String opField;

        private final List<String> dims;

        private final Map<String, String> amountFields = new LinkedHashMap<>();

        public Template(long id) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "epml_checktmpl");
            this.id = id;
            this.number = row.getString("number");
            // Missing org fields fall back to fentity and flcp, the columns the voucher model
            // uses.
            this.myField = row.getString("myentity") == null ? "fentity" : row.getString("myentity");
            this.opField = row.getString("opentity") == null ? "flcp" : row.getString("opentity");
            this.dims = CheckTmplHelper.getCheckDims(row.getString("checkdims"));
            // Maps each account number in an entry's sub-entries to that entry's amount field; an
            // account listed under two entries keeps the later entry's field.
            for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                    Object account = sub.get("entryaccount");
                    // The account is either a loaded object or an id that is looked up; an id with
                    // no account row is skipped.
                    DynamicObject accountRow = account instanceof DynamicObject ? (DynamicObject) account
                            : QueryServiceHelper.queryOne("epml_account", "number", new QFilter("id", "=", account).toArray());
                    if (accountRow != null) {
                        amountFields.put(accountRow.getString("number"), entry.getString("amountfield"));
                    }
                }
            }
        }

        /** The voucher lines of the period on the template's accounts. */
        List<Map<String, Object>> lines(long sceneId, String period) {
            Set<String> fields = new LinkedHashSet<>(VOUCHER_FIELDS);
            fields.add(myField);
            fields.add(opField);
            fields.addAll(dims);
            // Adds the scenario's head and line field keys, so details copied from these lines
            // carry those fields too.
            CheckSceneServiceHelper.loadSceneInfo(sceneId).getVoucherModel().getHeadFieldMap().keySet().forEach(fields::add);
            CheckSceneServiceHelper.loadSceneInfo(sceneId).getVoucherModel().getLineFieldMap().keySet().forEach(fields::add);
            List<Map<String, Object>> lines = new ArrayList<>();
            // Only lines of the period whose account is one of the template's accounts.
            for (Row row : CheckDBServiceHelper.query(CheckRecordHelper.getCheckBizModelQueryParam(sceneId, CheckMainModelTypeEnum.VOURCHER, fields,
                    new QFilter("fperiod", "=", period), new QFilter("faccount", "in", amountFields.keySet())))) {
                Map<String, Object> line = new LinkedHashMap<>();
                // Each line holds the requested fields in set order, which is the order details
                // are copied in.
                fields.forEach(field -> line.put(field, row.get(field)));
                lines.add(line);
            }
            return lines;
        }

        /** The line's amount: the field of its account. */
        public BigDecimal amount(Map<String, Object> line) {
            // A line whose account has no mapped field is worth zero.
            String field = amountFields.get(D.s(line.get("faccount")));
            return field == null ? BigDecimal.ZERO : decimal(line.get(field));
        }
    }
}
