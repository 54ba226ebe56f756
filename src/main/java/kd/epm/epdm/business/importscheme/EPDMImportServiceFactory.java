package kd.epm.epdm.business.importscheme;

/**
 * Builds the import of a scheme's file into its data model.
 */
public class EPDMImportServiceFactory {

    /** The import of the scheme's file (at the path) under the log; the context is not used by the data model import. */
    public static EPDMAbstractImportService buildEPDMImportService(Object context, Long schemeId, String filePath, long logId) {
        return new EPDMDataModelImportService(schemeId, logId);
    }
}
