package kd.epm.epdm.business.importscheme;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.common.enums.ImportDBTypeEnum;

/**
 * Excel import of data-model rows through import schemes.
 */
public class EPDMImportSchemeHelper {

    public static final String IMPORT_START = "epdm_importstart";

    /**
     * A text as a value of a column of the data type ("decimal", "int", "long", "bigint", "date",
     * "datetime", else text of at most the length, when one is given); null when it is not one.
     */
    public static Object conversionValue(String text, int length, String dataType) {
        String type = dataType == null ? "" : dataType.toLowerCase(Locale.ROOT);
        try {
            switch (type) {
                case "decimal":
                    return new BigDecimal(text.trim());
                case "int":
                case "long":
                case "bigint":
                    return Long.valueOf(text.trim());
                case "date":
                    return parseStrict(text.trim(), "yyyy-MM-dd");
                case "datetime":
                    return parseStrict(text.trim(), "yyyy-MM-dd HH:mm:ss");
                default:
                    return length > 0 && text.length() > length ? null : text;
            }
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
    }

    /** The whole text as a date of the pattern, with no out-of-range fields. */
    private static Date parseStrict(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new ParseException(text, position.getIndex());
        }
        return date;
    }

    /** Opens the import start page for the data model; closing it may call back. */
    public static void openImportStartPage(IFormView view, Long datamodelId, CloseCallBack callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IMPORT_START);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("datamodel", datamodelId);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /**
     * The databases the scheme imports into, in turn: those of its "databaselinktype" (names, comma
     * separated), the EPM database when it names none.
     */
    public static List<ImportDBTypeEnum> getImportDBType(long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "epdm_importscheme");
        List<ImportDBTypeEnum> types = new ArrayList<>();
        String names = scheme == null ? null : scheme.getString("databaselinktype");
        for (String name : names == null ? new String[0] : names.split(",")) {
            if (!name.trim().isEmpty()) {
                types.add(ImportDBTypeEnum.valueOf(name.trim()));
            }
        }
        if (types.isEmpty()) {
            types.add(ImportDBTypeEnum.EPM);
        }
        return types;
    }

    /** The URL of the scheme's (first) template file, or null. */
    public static String queryFullUrlById(Object schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "epdm_importscheme");
        DynamicObjectCollection files = scheme == null ? null : scheme.getDynamicObjectCollection("attachment");
        if (files == null || files.isEmpty()) {
            return null;
        }
        return attachmentUrl(files.get(0));
    }

    /** The URL of the file of a row of the attachment field (its file loaded when the row holds only its id). */
    public static String attachmentUrl(DynamicObject row) {
        DynamicObject file = row.getDynamicObject("fbasedataid");
        file = file != null ? file : BusinessDataServiceHelper.loadSingle(row.get("fbasedataid_id"), "bd_attachment");
        return file == null ? null : file.getString("url");
    }

    /** Whether a start column is a column name: letters only (A, AB). */
    public static boolean startColCheck(String startCol) {
        return startCol != null && startCol.matches("[A-Za-z]+");
    }

    /** The start column as a file of the type names it: upper case. */
    public static String startColConvert(String startCol, String type) {
        return startCol.toUpperCase(Locale.ROOT);
    }

    /** The start column a file of the type starts at: A. */
    public static String startColDefault(String type) {
        return "A";
    }

    /** The file of a URL: an uploaded one (read back by the config key and id it carries), a file: URL or a path. */
    public static InputStream openFile(String url) {
        try {
            if (url.contains("configKey=")) {
                Map<String, String> query = new HashMap<>();
                for (String param : URI.create(url).getRawQuery().split("&")) {
                    String[] pair = param.split("=", 2);
                    query.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
                TempFileCacheDownloadable cache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                TempFileCacheDownloadable.Content content = cache.get(query.get("configKey"), query.get("id"));
                if (content == null) {
                    throw new KDBizException(ResManager.loadKDString("上传的文件已不存在，请重新上传。", "EPDMImportSchemeHelper_1", "epm-epml-business"));
                }
                return content.getInputStream();
            }
            return Files.newInputStream(url.startsWith("file:") ? Paths.get(URI.create(url)) : Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
