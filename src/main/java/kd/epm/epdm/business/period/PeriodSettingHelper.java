package kd.epm.epdm.business.period;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.common.enums.OperationTypeEnum;
import kd.epm.epdm.common.enums.PeriodDatastatusEnum;

/**
 * Opens and closes a period for account orgs: one setting per org and period (epml_periodsettingrec {accountorg,
 * period, periodoutline, periodtype, datastatus, modifier, modifytime}), each change kept in the history
 * (epml_periodsettinglog {accountorg, period, opname, modifier, modifytime}).
 */
public class PeriodSettingHelper {

    /** Which orgs an operation reaches: the orgs picked only, or those and all below them. */
    public enum SettingRange {
        ONLY(1), ALL(2);

        private final int code;

        SettingRange(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private static final PeriodSettingHelper INSTANCE = new PeriodSettingHelper();

    public static PeriodSettingHelper get() {
        return INSTANCE;
    }

    /** Opens (or closes) the period for the orgs of the range. */
    public void doSetting(boolean open, int range, List<Long> orgIds, Long periodId, Long outlineId, Long periodTypeId) {
        List<Long> ids = range == SettingRange.ALL.getCode() ? new ArrayList<>(AccountOrgHelper.get().queryAllChildrenIds(orgIds, true, true)) : orgIds;
        Map<Long, DynamicObject> settings = PeriodHelper.get().querySettingMap(periodId, ids);
        Long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> saved = new ArrayList<>();
        for (Long orgId : ids) {
            DynamicObject setting = settings.containsKey(orgId) ? BusinessDataServiceHelper.loadSingle(settings.get(orgId).get("id"), "epml_periodsettingrec")
                    : BusinessDataServiceHelper.newDynamicObject("epml_periodsettingrec");
            setting.set("accountorg", orgId);
            setting.set("period", periodId);
            setting.set("periodoutline", outlineId);
            setting.set("periodtype", periodTypeId);
            setting.set("datastatus", (open ? PeriodDatastatusEnum.OPEN : PeriodDatastatusEnum.CLOSE).getCode());
            setting.set("modifier", userId);
            setting.set("modifytime", TimeServiceHelper.now());
            saved.add(setting);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("epml_periodsettinglog");
            log.set("accountorg", orgId);
            log.set("period", periodId);
            log.set("opname", (open ? OperationTypeEnum.OPEN_PERIOD : OperationTypeEnum.CLOSE_PERIOD).getOpKey());
            log.set("modifier", userId);
            log.set("modifytime", TimeServiceHelper.now());
            saved.add(log);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
    }

    /** Deletes the settings and the history of the orgs. */
    public void cleanRecord(List<Long> orgIds) {
        DeleteServiceHelper.delete("epml_periodsettingrec", new QFilter("accountorg", "in", orgIds).toArray());
        DeleteServiceHelper.delete("epml_periodsettinglog", new QFilter("accountorg", "in", orgIds).toArray());
    }
}
