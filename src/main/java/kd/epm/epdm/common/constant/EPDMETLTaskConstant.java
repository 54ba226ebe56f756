package kd.epm.epdm.common.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;

/**
 * Constants of ETL tasks.
 */
public class EPDMETLTaskConstant {

    /**
     * By preset data model id, the fields a task collecting into it always fills, and the value each
     * gets (the collecting task's number, batch 0, the source system's number, collected balances as A,
     * the source row of the consolidation data). The task form hides them and adds them back on save.
     */
    public static final Map<Long, Map<String, Object>> PRESET_DM_FIX_MAPPING;

    static {
        Map<Long, Map<String, Object>> mapping = new LinkedHashMap<>();
        for (DataModelPresetEnum model : new DataModelPresetEnum[]{DataModelPresetEnum.T_EPM_VOUCHER, DataModelPresetEnum.T_EPM_BALANCE,
                DataModelPresetEnum.T_EPM_CASHFLOW}) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("fcollecttask", "");
            fields.put("fbatchno", "0");
            fields.put("fsourcesystem", "");
            if (model == DataModelPresetEnum.T_EPM_BALANCE) {
                fields.put("fsourcetype", "A");
            }
            mapping.put(model.getId(), Collections.unmodifiableMap(fields));
        }
        Map<String, Object> mdData = new LinkedHashMap<>();
        mdData.put("fcollecttask", "");
        mdData.put("fssid", "");
        mapping.put(DataModelPresetEnum.T_BCM_MDDATA.getId(), Collections.unmodifiableMap(mdData));
        PRESET_DM_FIX_MAPPING = Collections.unmodifiableMap(mapping);
    }
}
