// Stand-in for the base module's import and export helper (kd.epm.epbs): a workbook written to the
// temporary file cache as an .xlsx file of the name, its URL returned.
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;

public class ImportAndExportUtil {

    public static String writeFile(Workbook workbook, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        workbook.write(bytes);
        String file = name.endsWith(".xlsx") ? name : name + ".xlsx";
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file, new ByteArrayInputStream(bytes.toByteArray()), 10000);
    }
}
