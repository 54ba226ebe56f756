package kd.epm.epdm.common.enums;

import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;

/**
 * What an ETL task collects into (epdm_etl_task.tartype): a data model the user picks, one of the
 * preset data models, a multi-dimensional model of an app (or an extension model of the consolidation
 * app), or the entries of an app (an entity).
 */
public enum ETLTargetTypeEnum {

    DATAMODEL("datamodel", null),
    VOUCHER("voucher", DataModelPresetEnum.T_EPM_VOUCHER),
    BALANCE("balance", DataModelPresetEnum.T_EPM_BALANCE),
    CASHFLOW("cashflow", DataModelPresetEnum.T_EPM_CASHFLOW),
    ACCOUNTORG("accountorg", DataModelPresetEnum.T_EPML_ACCOUNTORG),
    MULTIDS("multids", null),
    BCMEXT("bcmext", null),
    ENTRIES("entries", null);

    private final String number;

    private final DataModelPresetEnum dataModel;

    ETLTargetTypeEnum(String number, DataModelPresetEnum dataModel) {
        this.number = number;
        this.dataModel = dataModel;
    }

    public String getNumber() {
        return number;
    }

    /** The id of the preset data model a target type collects into; 0 when the user picks one. */
    public static Long getDataModelId(String tarType) {
        for (ETLTargetTypeEnum type : values()) {
            if (type.number.equals(tarType) && type.dataModel != null) {
                return type.dataModel.getId();
            }
        }
        return 0L;
    }
}
