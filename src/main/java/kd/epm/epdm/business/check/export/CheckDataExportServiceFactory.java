package kd.epm.epdm.business.check.export;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * The export of a check list or report: the records of its scenario's model (the check sums when no
 * report is named), read through the form of the model's route: the rows selected, else those passing
 * the list's filter; with the fields asked for, else every field of the form.
 */
public class CheckDataExportServiceFactory {

    public static AbstractCheckExportService getCheckDataExportService(CheckQueryParam queryParam) {
        CheckMainModelTypeEnum type = queryParam.getReportType() == null ? CheckMainModelTypeEnum.CHECKSUM : queryParam.getReportType().getMianModelTypeEnum();
        SceneRouteBean routes = CheckSceneServiceHelper.loadSceneRoute(queryParam.getScenarioId());
        String form = routes.getRoute(type).getFormNum();
        return new AbstractCheckExportService(queryParam) {
            @Override
            protected List<String> getFields() {
                if (!queryParam.getExportFields().isEmpty() || form == null) {
                    return queryParam.getExportFields();
                }
                List<String> fields = new ArrayList<>(DynUtils.getDynamicTypeProperties(form));
                fields.remove("id");
                return fields;
            }

            @Override
            protected DynamicObjectCollection queryData(List<String> fields) {
                if (form == null || fields.isEmpty()) {
                    return new DynamicObjectCollection();
                }
                QFilter filter = !queryParam.getSelectedIds().isEmpty() ? new QFilter("id", "in", queryParam.getSelectedIds()) : queryParam.getFilter();
                return QueryServiceHelper.query(form, String.join(",", fields), filter == null ? null : filter.toArray(), queryParam.getOrderBy());
            }

            @Override
            protected String getFileName() {
                return form;
            }
        };
    }
}
