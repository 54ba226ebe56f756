package kd.epm.epdm.business.check.servicehelper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.record.CheckContext;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.service.CheckMsService;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckConfirmTypeEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;
import kd.epm.epdm.common.check.model.CheckResult;

/**
 * Confirming the differences of check records: in batches (through the check service), and on the
 * reconciliation workbench, whose grids show a record's detail rows (CHECKDETAIL {mainrecord, side, amount,
 * checkstatus, confirmtype, chknumber (the rows confirmed together share it), diff, sourceid, dseq, the
 * voucher line's fields}) a field each, and are saved back, matched or unconfirmed here. A row's amount is
 * the field its account's amount is in (by the check template); the record then sums its rows again.
 */
public class CheckDiffProcessHelper {

    /** The fields a grid shows besides the scenario's: before them and after them. */
    private static final List<String> STATUS_FIELDS = Arrays.asList("chknumber", "checkstatus", "confirmtype");

    private static final List<BaseDataFieldEnum> AMOUNT_FIELDS = Arrays.asList(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL,
            BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL, BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL);

    /** Takes back the confirmation of the records (all their detail rows), through the check service. */
    public static void doUnAuditBatch(Collection<Long> sumIds, SceneInfo scene) {
        List<Object> detailIds = CheckDBServiceHelper.query(CheckRecordHelper.getCheckBizModelQueryParam(scene.getPkId(), CheckMainModelTypeEnum.CHECKDETAIL,
                Sets.newHashSet("id"), new QFilter("mainrecord", "in", sumIds))).stream().map(row -> row.get("id")).collect(Collectors.toList());
        Map<String, Object> params = new HashMap<>(16);
        params.put("headIds", sumIds);
        params.put("detailIds", detailIds);
        params.put("sceneId", scene.getPkId());
        params.put("diffId", 0L);
        params.put("isAudit", false);
        params.put("periodId", 0L);
        String result = CheckMsServiceHelper.invokeBatchAuditService(params);
        CheckResult checkResult = StringUtils.isEmpty(result) ? CheckResult.of() : ObjectSerialUtil.deSerializedBytes(result);
        if (!checkResult.isSuccess()) {
            throw new KDBizException(checkResult.getMessageText());
        }
    }

    /**
     * The fields of the workbench's grids, in order: the check number, status and confirmation type; the
     * template's org and counterparty, the balance model's dimensions (not the template, base currency or
     * difference type) and the voucher model's other fields; the debit, credit and summary amounts; the
     * difference type (diff); and the row's id, source row (sourceid) and sequence.
     */
    public static List<Field> getEntryFieldByParam(Long sceneId, Long checkTmplId) {
        SceneInfo scene = CheckSceneServiceHelper.loadSceneInfo(sceneId);
        CheckTmpl tmpl = checkTmplId == null ? null : CheckTmplHelper.getCheckTmpl(checkTmplId);
        Map<String, Field> fields = new LinkedHashMap<>();
        put(fields, "chknumber", "varchar", ResManager.loadKDString("确认号", "CheckDiffProcessHelper_1", "epm-epdm-business"));
        put(fields, "checkstatus", "varchar", ResManager.loadKDString("确认状态", "CheckDiffProcessHelper_2", "epm-epdm-business"));
        put(fields, "confirmtype", "varchar", ResManager.loadKDString("确认方式", "CheckDiffProcessHelper_3", "epm-epdm-business"));
        List<String> dims = new ArrayList<>();
        if (tmpl != null) {
            dims.add(tmpl.getMyEntityField());
            dims.add(tmpl.getOpEntityField());
        }
        dims.addAll(scene.getBalanceModel().getDimFieldMap().keySet());
        dims.removeAll(Arrays.asList(BaseDataFieldEnum.BALANCE_FIELD_CHECKTMPL.getField(), BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField(),
                BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField()));
        for (String dim : dims) {
            Field field = scene.getBalanceModel().getDimFieldMap().get(dim);
            if (field == null) {
                field = scene.getVoucherModel().getLineFieldMap().get(dim);
            }
            if (field != null) {
                fields.putIfAbsent(dim, field);
            } else {
                put(fields, dim, "varchar", dim);
            }
        }
        List<Field> voucherFields = new ArrayList<>(scene.getVoucherModel().getHeadFieldMap().values());
        voucherFields.addAll(scene.getVoucherModel().getLineFieldMap().values());
        voucherFields.stream().filter(field -> AMOUNT_FIELDS.stream().noneMatch(amount -> amount.getField().equals(field.getField())))
                .forEach(field -> fields.putIfAbsent(field.getField(), field));
        AMOUNT_FIELDS.forEach(amount -> put(fields, amount.getField(), "decimal", amount.getContent().loadKDString()));
        put(fields, "diff", "long", BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getContent().loadKDString());
        put(fields, "id", "long", "id");
        put(fields, "sourceid", "long", "sourceid");
        put(fields, "dseq", "integer", "dseq");
        return new ArrayList<>(fields.values());
    }

    private static void put(Map<String, Field> fields, String key, String dataType, String content) {
        Field field = new Field();
        field.setField(key);
        field.setDataType(dataType);
        field.setContent(new LocaleString(content));
        field.setPreset(true);
        fields.put(key, field);
    }

    /**
     * The fields of the grids whose values are members (shown by name, picked from a list): the org and
     * counterparty (members of the org structure plan) and the fields that refer to an entity.
     */
    public static Map<String, Field> getBaseEntityField(Long sceneId, Long checkTmplId) {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Field field : getEntryFieldByParam(sceneId, checkTmplId)) {
            if (BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField().equals(field.getField()) || BaseDataFieldEnum.VOUCHER_FIELD_FLCP.getField().equals(field.getField())
                    || field.getRefFieldInfo() != null && field.getRefFieldInfo().getRef() != null) {
                fields.put(field.getField(), field);
            }
        }
        return fields;
    }

    /**
     * Saves the rows of both grids of the record: a row of id 0 is a new one (the next sequence, its period
     * its source period), the others are updated; an unconfirmed row no longer in the grids is deleted.
     * Members are saved as their numbers (the grid's basedatamap), statuses as their codes.
     */
    public static void saveCheckRecordForPage(Long checkId, DynamicObjectCollection myEntry, DynamicObjectCollection opEntry, CheckContext ctx) {
        long sceneId = ctx.getSceneInfo().getPkId();
        CheckTmpl tmpl = ctx.getCheckTmpl();
        List<Field> fields = getEntryFieldByParam(sceneId, tmpl.getPkId());
        Map<String, Field> memberFields = getBaseEntityField(sceneId, tmpl.getPkId());
        CheckMsService.Template amounts = new CheckMsService.Template(tmpl.getPkId());
        int seq = CheckDBServiceHelper.query(CheckRecordHelper.getCheckBizModelQueryParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL, Sets.newHashSet("dseq"),
                new QFilter("mainrecord", "=", checkId))).stream().mapToInt(row -> row.get("dseq") == null ? 0 : ((Number) row.get("dseq")).intValue()).max().orElse(0);
        Set<Object> kept = new HashSet<>();
        for (String side : new String[]{"my", "op"}) {
            for (DynamicObject row : "my".equals(side) ? myEntry : opEntry) {
                Map<String, Object> detail = detailOf(row, side + "_", fields, memberFields);
                detail.put("mainrecord", checkId);
                detail.put("side", side);
                detail.put("amount", amounts.amount(detail));
                if (row.getLong(side + "_id") == 0L) {
                    detail.remove("id");
                    detail.put("dseq", ++seq);
                    detail.put("fsrcperiod", detail.get(BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField()));
                }
                if (CheckStatusEnum.confirm.getCode().equals(detail.get("checkstatus"))) {
                    detail.put("checkmodifier", RequestContext.get().getCurrUserId());
                    detail.put("checkmodifytime", TimeServiceHelper.now());
                }
                kept.add(((Number) CheckDBServiceHelper.save(sceneId, CheckMainModelTypeEnum.CHECKDETAIL, detail)).longValue());
            }
        }
        List<Object> dropped = CheckDBServiceHelper.queryPrimaryKeys(sceneId, CheckMainModelTypeEnum.CHECKDETAIL, Arrays.asList(new QFilter("mainrecord", "=", checkId),
                new QFilter("checkstatus", "=", CheckStatusEnum.unConfirm.getCode())));
        dropped.removeIf(id -> kept.contains(((Number) id).longValue()));
        if (!dropped.isEmpty()) {
            CheckDBServiceHelper.delete(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL), Arrays.asList(new EPDMFilter("id", "in", dropped)));
        }
        CheckMsService.sumConfirmed(sceneId, checkId);
    }

    /** The detail row of a grid row: its field values as stored. */
    private static Map<String, Object> detailOf(DynamicObject row, String prefix, List<Field> fields, Map<String, Field> memberFields) {
        String numbers = row.getString(prefix + "basedatamap");
        Map<String, Object> members = StringUtils.isEmpty(numbers) ? new HashMap<>() : ObjectSerialUtil.parseObject(numbers, Map.class);
        Map<String, Object> detail = new LinkedHashMap<>();
        for (Field field : fields) {
            String key = field.getField();
            Object value = row.get(prefix + key);
            if (memberFields.containsKey(key) && members.containsKey(prefix + key)) {
                value = members.get(prefix + key);
            } else if ("checkstatus".equals(key)) {
                CheckStatusEnum status = CheckStatusEnum.getByName(row.getString(prefix + key));
                value = (status == null ? CheckStatusEnum.unConfirm : status).getCode();
            } else if ("confirmtype".equals(key)) {
                value = CheckConfirmTypeEnum.getByName(row.getString(prefix + key)).getCode();
            } else if ("diff".equals(key)) {
                value = StringUtils.isEmpty(row.getString(prefix + key)) ? 0L : Long.valueOf(row.getString(prefix + key));
            }
            detail.put(key, value);
        }
        return detail;
    }

    /**
     * Matches the record's unconfirmed rows: each row of its side with the first unmatched row of the other
     * side of the same amount (not zero); the two are confirmed together (automatically, one check number).
     * Whether any were matched.
     */
    public static boolean doAutoDiffForPage(Long checkId, CheckContext ctx) {
        long sceneId = ctx.getSceneInfo().getPkId();
        List<Row> rows = CheckDBServiceHelper.query(CheckRecordHelper.getCheckBizModelQueryParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL,
                new LinkedHashSet<>(Arrays.asList("id", "side", "amount", "dseq")), new QFilter("mainrecord", "=", checkId),
                new QFilter("checkstatus", "=", CheckStatusEnum.unConfirm.getCode())));
        List<Row> others = rows.stream().filter(row -> "op".equals(row.getString("side"))).collect(Collectors.toList());
        boolean matched = false;
        for (Row mine : rows.stream().filter(row -> "my".equals(row.getString("side"))).collect(Collectors.toList())) {
            BigDecimal amount = mine.getBigDecimal("amount");
            Row other = amount == null || amount.signum() == 0 ? null
                    : others.stream().filter(row -> row.getBigDecimal("amount") != null && row.getBigDecimal("amount").compareTo(amount) == 0).findFirst().orElse(null);
            if (other != null) {
                others.remove(other);
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("checkstatus", CheckStatusEnum.confirm.getCode());
                values.put("confirmtype", CheckConfirmTypeEnum.autoCheck.getCode());
                values.put("chknumber", CheckRecordHelper.genChkNumber());
                values.put("checkmodifier", RequestContext.get().getCurrUserId());
                values.put("checkmodifytime", TimeServiceHelper.now());
                CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL), values,
                        new QFilter("id", "in", Arrays.asList(mine.get("id"), other.get("id"))));
                matched = true;
            }
        }
        if (matched) {
            CheckMsService.sumConfirmed(sceneId, checkId);
        }
        return matched;
    }

    /**
     * Unconfirms the record's rows of the check numbers (a blank number: the confirmed rows that have none);
     * they lose their number and confirmation type.
     */
    public static void doUnAudit(Long checkId, Collection<String> chkNumbers, CheckContext ctx) {
        long sceneId = ctx.getSceneInfo().getPkId();
        QFilter numbers = new QFilter("chknumber", "in", chkNumbers);
        if (chkNumbers.stream().anyMatch(StringUtils::isEmpty)) {
            numbers = numbers.or(new QFilter("chknumber", "is null", null));
        }
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("checkstatus", CheckStatusEnum.unConfirm.getCode());
        values.put("confirmtype", CheckConfirmTypeEnum.none.getCode());
        values.put("chknumber", null);
        values.put("checkmodifier", RequestContext.get().getCurrUserId());
        values.put("checkmodifytime", TimeServiceHelper.now());
        CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL), values, new QFilter("mainrecord", "=", checkId),
                new QFilter("checkstatus", "=", CheckStatusEnum.confirm.getCode()), numbers);
        CheckMsService.sumConfirmed(sceneId, checkId);
    }
}
