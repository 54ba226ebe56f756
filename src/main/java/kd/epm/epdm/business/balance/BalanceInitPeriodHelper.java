package kd.epm.epdm.business.balance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

/**
 * The period each org's balances start at (epml_balance_initp {entity, period, periodtype}, by numbers),
 * chosen through the balance model's presets.
 */
public class BalanceInitPeriodHelper {

    public static final String ENTITY = "epml_balance_initp";

    /** Org range: the orgs picked and all orgs below them. */
    public static final int RANGE_WITH_SUBORDINATES = 2;

    private static final String ORG_ENTITY = "epml_accountorg";

    /** The preset of a balance model field ("fentity", "fperiod"), or null. */
    public static EPDMDataModelPreset getPreset(String field) {
        return DataModelPresetHelper.queryPreset(DataModelPresetEnum.T_EPM_BALANCE.getId(), field);
    }

    /** Whether the preset refers to the account orgs. */
    public static boolean isOrgPresst(EPDMDataModelPreset preset) {
        return preset != null && ORG_ENTITY.equals(preset.getRef());
    }

    /** Whether the preset refers to account orgs kept as a tree, so that a range of them can be picked. */
    public static boolean isOrgByRange(EPDMDataModelPreset preset) {
        return isOrgPresst(preset) && MetadataServiceHelper.getDataEntityType(preset.getRef()).getProperty("parent") instanceof BasedataProp;
    }

    /**
     * Sets the period: on the row of the id when given, else on the row of each org (with the range
     * RANGE_WITH_SUBORDINATES, of each org and all below it), a row being added for an org without one.
     */
    public static void save(Long id, String period, List<String> entitys, int orgrange) {
        DynamicObject periodRow = QueryServiceHelper.queryOne("epml_period", "periodtype.number", new QFilter("number", "=", period).toArray());
        String periodType = periodRow == null ? null : periodRow.getString("periodtype.number");
        Collection<String> orgs = entitys;
        if (orgrange == RANGE_WITH_SUBORDINATES) {
            List<Long> ids = new ArrayList<>();
            QueryServiceHelper.query(ORG_ENTITY, "id", new QFilter("number", "in", entitys).toArray()).forEach(org -> ids.add(org.getLong("id")));
            Set<String> numbers = new LinkedHashSet<>(entitys);
            QueryServiceHelper.query(ORG_ENTITY, "number", new QFilter("id", "in", AccountOrgHelper.get().queryAllChildrenIds(ids, false)).toArray(), "number")
                    .forEach(org -> numbers.add(org.getString("number")));
            orgs = numbers;
        }
        List<DynamicObject> rows = new ArrayList<>();
        if (id != null && id != 0L) {
            rows.add(BusinessDataServiceHelper.loadSingle(id, ENTITY));
        } else {
            for (String org : orgs) {
                DynamicObject[] stored = BusinessDataServiceHelper.load(ENTITY, "id,entity,period,periodtype", new QFilter("entity", "=", org).toArray());
                DynamicObject row = stored.length > 0 ? stored[0] : BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("entity", org);
                rows.add(row);
            }
        }
        for (DynamicObject row : rows) {
            row.set("period", period);
            row.set("periodtype", periodType);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * After an import of initial balances: each org whose balances it imported (the balance rows of
     * the import log's batch) starts at the earliest period imported for it.
     */
    public static void saveBalanceInitPeriod(String importLogId) {
        Map<String, String> earliest = new TreeMap<>();
        for (DynamicObject balance : QueryServiceHelper.query(BalanceComputeHelper.BALANCE_ENTITY, "entity,period", new QFilter("batchno", "=", importLogId).toArray())) {
            earliest.merge(balance.getString("entity"), balance.getString("period"), (a, b) -> a.compareTo(b) <= 0 ? a : b);
        }
        earliest.forEach((org, period) -> save(null, period, java.util.Collections.singletonList(org), 0));
    }
}
