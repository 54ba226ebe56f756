// Stand-in for the base module's import form of a model's members (kd.epm.epbs): the user uploads an Excel
// file (attachmentpanelap) and clicks btnok; the rows of its first sheet (the first row holding the column
// headers) go to the plug-in's handler. Its errors are shown; without errors the form closes.
package kd.epm.epbs.formplugin.model.importplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.model.imp.ExcelImportHandler;

public abstract class BaseImportBasePlugin extends AbstractFormPlugin implements UploadListener {

    private static final String FILE_URL = "import_file_url";

    protected abstract ExcelImportHandler getExcelImportHandler();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        ((AttachmentPanel) getView().getControl("attachmentpanelap")).addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        getPageCache().put(FILE_URL, (String) ((Map<?, ?>) evt.getUrls()[0]).get("url"));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        getPageCache().remove(FILE_URL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String url = getPageCache().get(FILE_URL);
        if (url == null) {
            getView().showTipNotification(ResManager.loadKDString("请上传导入文件。", "BaseImportBasePlugin_1", "epm-epbs-formplugin"));
            return;
        }
        List<String> errors = getExcelImportHandler().handle(rows(url));
        if (errors.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BaseImportBasePlugin_2", "epm-epbs-formplugin"));
            getView().close();
        } else {
            getView().showErrorNotification(String.join(" ", errors));
        }
    }

    private static List<Map<String, String>> rows(String url) {
        String query = url.substring(url.indexOf('?') + 1);
        Map<String, String> keys = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            keys.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        List<Map<String, String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = new TempFileCache().get(keys.get("configKey"), keys.get("id")).getInputStream(); Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            Row header = sheet.getRow(0);
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                Map<String, String> values = new LinkedHashMap<>();
                for (int c = 0; c < header.getLastCellNum(); c++) {
                    values.put(formatter.formatCellValue(header.getCell(c)), formatter.formatCellValue(row.getCell(c)));
                }
                rows.add(values);
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return rows;
    }
}
