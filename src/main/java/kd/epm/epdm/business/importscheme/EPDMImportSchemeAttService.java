package kd.epm.epdm.business.importscheme;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * The template file of an import scheme (its first attachment), read through Apache POI: its sheets,
 * and the column names of a sheet's title row.
 */
public class EPDMImportSchemeAttService {

    private final String url;

    public EPDMImportSchemeAttService(DynamicObjectCollection attachment) {
        this.url = attachment == null || attachment.isEmpty() ? null
                : EPDMImportSchemeHelper.attachmentUrl(attachment.get(0));
    }

    /** One item per sheet (value and caption its name); none without a file. */
    public List<ComboItem> analyzeSheetComboItems() {
        List<ComboItem> items = new ArrayList<>();
        if (url == null) {
            return items;
        }
        try (InputStream in = EPDMImportSchemeHelper.openFile(url); Workbook workbook = WorkbookFactory.create(in)) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                String name = workbook.getSheetName(i);
                items.add(new ComboItem(new LocaleString(name), name));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return items;
    }

    /**
     * One item per filled cell of the title row (startRow, from 1; the first row below 1) of the sheet (the
     * first without one), from the start column on: value the column name, caption "COLUMN TITLE" ("A 组织").
     */
    public List<ComboItem> analyzeColNameComboItems(String sheetName, String startCol, int startRow) {
        if (url == null) {
            return Collections.emptyList();
        }
        List<ComboItem> items = new ArrayList<>();
        try (InputStream in = EPDMImportSchemeHelper.openFile(url); Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = sheetName == null || sheetName.isEmpty() ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);
            Row title = sheet == null ? null : sheet.getRow(Math.max(startRow, 1) - 1);
            if (title == null) {
                return items;
            }
            int first = EPDMImportSchemeHelper.startColCheck(startCol) ? CellReference.convertColStringToIndex(startCol.toUpperCase()) : 0;
            DataFormatter formatter = new DataFormatter();
            for (int c = first; c < title.getLastCellNum(); c++) {
                Cell cell = title.getCell(c);
                String text = cell == null ? "" : formatter.formatCellValue(cell).trim();
                if (!text.isEmpty()) {
                    String col = CellReference.convertNumToColString(c);
                    items.add(new ComboItem(new LocaleString(col + " " + text), col));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return items;
    }
}
