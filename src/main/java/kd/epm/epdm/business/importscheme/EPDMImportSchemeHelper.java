package kd.epm.epdm.business.importscheme;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Excel import of data-model rows through import schemes.
 */
public class EPDMImportSchemeHelper {

    public static final String IMPORT_START = "epdm_importstart";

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
