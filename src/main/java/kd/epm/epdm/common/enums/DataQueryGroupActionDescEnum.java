package kd.epm.epdm.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The aggregation functions a quota may use, what each says of itself and the kinds of field it takes
 * ("number", "varchar", "date"; a count takes any).
 */
public enum DataQueryGroupActionDescEnum {

    SUM(new MultiLangEnumBridge("求和：数值字段之和。", "DataQueryGroupActionDescEnum_1", "epm-epdm-common"), "number"),
    COUNT(new MultiLangEnumBridge("计数：记录的行数。", "DataQueryGroupActionDescEnum_2", "epm-epdm-common"), "number", "varchar", "date"),
    AVG(new MultiLangEnumBridge("平均值：数值字段的平均值。", "DataQueryGroupActionDescEnum_3", "epm-epdm-common"), "number"),
    MAX(new MultiLangEnumBridge("最大值：字段的最大值。", "DataQueryGroupActionDescEnum_4", "epm-epdm-common"), "number", "varchar", "date"),
    MIN(new MultiLangEnumBridge("最小值：字段的最小值。", "DataQueryGroupActionDescEnum_5", "epm-epdm-common"), "number", "varchar", "date");

    private final MultiLangEnumBridge desc;

    private final List<String> paramTypes;

    DataQueryGroupActionDescEnum(MultiLangEnumBridge desc, String... paramTypes) {
        this.desc = desc;
        this.paramTypes = Arrays.asList(paramTypes);
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public List<String> getParamTypes() {
        return paramTypes;
    }

    /** Whether the name is one of the functions. */
    public static boolean exists(String name) {
        return Arrays.stream(values()).anyMatch(func -> func.name().equals(name));
    }
}
