package kd.epm.epdm.business.importscheme;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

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
                    return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
                case "datetime":
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text.trim());
                default:
                    return length > 0 && text.length() > length ? null : text;
            }
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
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
}
