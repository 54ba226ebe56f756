// Stand-in for the base module's handler of the rows of an imported Excel sheet (kd.epm.epbs): it takes the
// rows (each a map from column header to text) and answers the errors found, none when all were taken.
package kd.epm.epbs.business.model.imp;

import java.util.List;
import java.util.Map;

public abstract class ExcelImportHandler {

    public abstract List<String> handle(List<Map<String, String>> rows);
}
