package kd.epm.epdm.business.di.service;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.epm.epdm.business.di.membermap.model.MemberMap;

/**
 * Writes the mappings of a member map to Excel.
 */
public interface IDIExportService {

    /** A workbook of a sheet per range of the member map, with its headers and no rows, to fill in. */
    XSSFWorkbook exportTemplate(MemberMap memberMap);
}
