// Stand-in for the base module's preset catalogs of the integration platform's resources (kd.epm.epbs):
// the numbers of the catalogs the product ships with (the business models' catalog, the common one).
package kd.epm.epbs.common.enums.epdm;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum CataLogPresetEnum {
    EPM("epm"), EPM_DATAMODEL("epm_datamodel"), EPM_ETL("epm_etl"), EPM_BUSINESS("epm_business"), COMMON("epm_common");

    private final String number;

    CataLogPresetEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static List<String> allNumbers() {
        return Arrays.stream(values()).map(catalog -> catalog.number).collect(Collectors.toList());
    }
}
