/*
 * Exports a bill list's rows to an Excel sheet. Both entry points go through rows, which copies
 * the list's current filters, lets the caller's filterDealer change them, adds the permission
 * filters collected so far, and reads the rows either from the data model's table or by loading
 * each matching entity by primary key. exportConfirm only counts those rows to ask the user, while
 * export reads them again, picks the columns, writes one sheet and hands a download URL to the
 * view. Permission filters and hidden fields must be added before either call, since both read
 * them at call time.
 */
package kd.epm.epdm.common.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exports a list's rows to Excel: the list's current filters, as the caller rewrites them, and the
 * user's data permission filters; fields the user may not see are left out. With a data model set, the
 * rows are those of the model's table.
 */
public class ExportBillListService {

    /**
     * Null means rows come from the list's own entity; once set, they come from
     * QueryBillListService.tableRows for this model.
     */
    private Long dataModelId;

    private final List<QFilter> permFilters = new ArrayList<>();

    /**
     * Keys left out of the export's columns; the linked set ignores duplicates.
     */
    private final Set<String> noPermFields = new LinkedHashSet<>();

    public void setDataModelId(Long dataModelId) {
        this.dataModelId = dataModelId;
    }

    public Long getDataModelId() {
        return dataModelId;
    }

    public void addPermFilter(QFilter filter) {
        permFilters.add(filter);
    }

    public void addNoPermField(String field) {
        noPermFields.add(field);
    }

    private List<Map<String, Object>> rows(BillList billList, Consumer<QFilter[]> filterDealer) {
        // filterDealer gets a fresh array: it can replace entries without changing the list's own
        // filter list, but the QFilter objects in it are the ones the list holds.
        QFilter[] filters = billList.getFilterParameter().getQFilters().toArray(new QFilter[0]);
        filterDealer.accept(filters);
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.addAll(permFilters);
        if (dataModelId != null) {
            return QueryBillListService.tableRows(dataModelId, all.toArray(new QFilter[0]));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // A limit of -1 fetches every key in the list's sort order; each row is then loaded one at
        // a time.
        for (Object id : QueryServiceHelper.queryPrimaryKeys(billList.getEntityId(), all.toArray(new QFilter[0]), billList.getFilterParameter().getOrderBy(), -1)) {
            rows.add(BusinessDataServiceHelper.loadSingle(id, billList.getEntityId()).values());
        }
        return rows;
    }

    /** Asks whether to export the rows the list shows; with none, says so instead. */
    public void exportConfirm(BillList billList, ConfirmCallBackListener listener, Consumer<QFilter[]> filterDealer) {
        // The rows are loaded in full only to be counted here, and export loads them again after
        // the user confirms.
        int count = rows(billList, filterDealer).size();
        if (count == 0) {
            billList.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据。", "ExportBillListService_1", "epm-epdm-common"));
            return;
        }
        billList.getView().showConfirm(String.format(ResManager.loadKDString("确认导出当前条件下的%d条数据？", "ExportBillListService_2", "epm-epdm-common"), count),
                MessageBoxOptions.OKCancel, listener);
    }

    /** Writes the rows to an Excel file named after the list's entity, which the user downloads. */
    public void export(BillList billList, Consumer<QFilter[]> filterDealer) {
        List<Map<String, Object>> rows = rows(billList, filterDealer);
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // Columns gather in first-seen order across all rows, skipping the id, hidden fields,
            // keys already taken and values that are lists; the list test is per row, so a key
            // whose value is a list in one row can still enter from another row.
            row.keySet().stream().filter(key -> !"id".equals(key) && !noPermFields.contains(key) && !columns.contains(key)
                    && !(row.get(key) instanceof List)).forEach(columns::add);
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(billList.getEntityId());
            Row header = sheet.createRow(0);
            for (int j = 0; j < columns.size(); j++) {
                // A column with no property in the entity's metadata keeps its key as the header.
                IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(billList.getEntityId()).getProperty(columns.get(j));
                header.createCell(j).setCellValue(property == null ? columns.get(j) : property.getDisplayName().getLocaleValue());
            }
            for (int i = 0; i < rows.size(); i++) {
                Row line = sheet.createRow(i + 1);
                Map<String, Object> row = rows.get(i);
                for (int j = 0; j < columns.size(); j++) {
                    Object value = row.get(columns.get(j));
                    // Referenced objects are shown by their number field.
                    value = value instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) value).get("number") : value;
                    // Every cell is written as text, with null as an empty string, so numbers and
                    // dates do not keep their cell types.
                    line.createCell(j).setCellValue(value == null ? "" : value.toString());
                }
            }
            workbook.write(out);
            // The workbook bytes go to the temporary file cache, and the view downloads the file
            // from the URL that comes back.
            billList.getView().download(CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(billList.getEntityId() + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 10000));
        } catch (IOException e) {
            // IO failures are rethrown unchecked because the method declares no checked
            // exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
