package kd.epm.epdm.business.importscheme;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;
import kd.epm.epdm.common.enums.ImportDBTypeEnum;

/**
 * Import logs (epdm_importlog {scheme, importtype, status, databaselinktype, result, result2, total,
 * fail, creater, createtime}) and the pages that show them.
 */
public class EPDMImportLogHelper {

    public static final String LOG_ENTITY = "epdm_importlog";

    public static final String IMPORTING_FORM = "epdm_importing";

    public static final String LOG_INFO_FORM = "epdm_importloginfo";

    /** A new running log of an import by the scheme, into the database types in turn; its id. */
    public static long insertNewLog(long schemeId, EPDMImportLogConstant.ImportTypeEnum importType, List<ImportDBTypeEnum> dbTypes) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("scheme", schemeId);
        log.set("importtype", importType == null ? null : importType.getNumber());
        log.set("status", EPDMImportLogConstant.STATUS_RUNNING);
        log.set("databaselinktype", JSONUtils.toJson(dbTypes.stream().map(Enum::name).collect(Collectors.toList())));
        log.set("creater", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }

    public static boolean isRunning(Object logId) {
        DynamicObject log = getLogInfo(IDUtils.toLong(logId));
        return log != null && EPDMImportLogConstant.STATUS_RUNNING.equals(log.getString("status"));
    }

    /** The scheme of the log. */
    public static long queryScheme(Object logId) {
        return getLogInfo(IDUtils.toLong(logId)).getLong("scheme");
    }

    /** The log, or null. */
    public static DynamicObject getLogInfo(Long logId) {
        return logId == null ? null : BusinessDataServiceHelper.loadSingle(logId, LOG_ENTITY);
    }

    /** Opens the page showing the log's results. */
    public static void openImportLogInfo(IFormView view, Object logId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(LOG_INFO_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("logId", logId);
        view.showForm(parameter);
    }

    /** Opens the progress page of an import with its parameters (importscheme, importtype, filepath, or logId). */
    public static void openImporting(IFormView view, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IMPORTING_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        params.forEach(parameter::setCustomParam);
        view.showForm(parameter);
    }
}
