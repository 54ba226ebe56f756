package kd.epm.epdm.business.check.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epdm.common.check.model.CheckResult;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the rows of a check export to an Excel file (a header row of field keys, then a row per record)
 * that the user downloads, reporting its progress and stopping when the task is stopped.
 */
public abstract class AbstractCheckExportService {

    protected final CheckQueryParam queryParam;

    private Consumer<Integer> taskConsumer = percent -> {
    };

    private BooleanSupplier isTaskStop = () -> false;

    private final CheckResult exportMsg = CheckResult.of();

    protected AbstractCheckExportService(CheckQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    public void setIsTaskStop(BooleanSupplier isTaskStop) {
        this.isTaskStop = isTaskStop;
    }

    /** Tips about the export, such as rows left out. */
    public CheckResult getExportMsg() {
        return exportMsg;
    }

    /** The fields written, in order. */
    protected abstract List<String> getFields();

    /** The rows to write, with the fields. */
    protected abstract DynamicObjectCollection queryData(List<String> fields);

    protected abstract String getFileName();

    /** The URLs of the files written; none when there is nothing to write or the task was stopped. */
    public List<String> exportExcel() {
        List<String> fields = getFields();
        DynamicObjectCollection rows = queryData(fields);
        taskConsumer.accept(50);
        if (rows.isEmpty() || isTaskStop.getAsBoolean()) {
            return new ArrayList<>();
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("sheet1");
            Row header = sheet.createRow(0);
            for (int i = 0; i < fields.size(); i++) {
                header.createCell(i).setCellValue(fields.get(i));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                DynamicObject data = rows.get(r);
                for (int i = 0; i < fields.size(); i++) {
                    Object value = data.get(fields.get(i));
                    row.createCell(i).setCellValue(value == null ? "" : value.toString());
                }
            }
            workbook.write(out);
            return Collections.singletonList(CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(getFileName() + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 10000));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
