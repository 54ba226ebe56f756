/*
 * Runs a data export as a background task. An export service is built from the serialized query
 * parameter and given a progress callback and a stop predicate, both tied to this task. The
 * service's exportExcel returns the download URLs, which are sent back as custom data together
 * with the stop flag and the export messages.
 */
package kd.epm.epdm.formplugin.check.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.check.export.AbstractCheckExportService;
import kd.epm.epdm.business.check.export.CheckDataExportServiceFactory;
import kd.epm.epdm.business.check.export.CheckQueryParam;

public class RealTimeJobExportHandler extends AbstractTask {

    /**
     * Set at the start of each execute run and used only within that run.
     */
    private AbstractCheckExportService exportService;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) {
        exportService = initExportService(param);
        // The service reports percentages through this callback, and the message switches to the
        // stopping text once a stop has been requested.
        exportService.setTaskConsumer(percent -> {
            if (this.isStop()) {
                this.feedbackProgress(percent,
                        ResManager.loadKDString("正在停止任务。", "RealTimeJobExportHandler_1", "epm-epml-formplugin"), null);
            } else {
                this.feedbackProgress(percent,
                        ResManager.loadKDString("正在导出数据。", "RealTimeJobExportHandler_2", "epm-epml-formplugin"), null);
            }
        });
        this.feedbackProgress(0,
                ResManager.loadKDString("正在导出数据。", "RealTimeJobExportHandler_2", "epm-epml-formplugin"), null);

        // The service polls this predicate, so a stop request reaches the export while it runs.
        exportService.setIsTaskStop(this::isStop);

        List<String> urls = exportService.exportExcel();

        // A stopped export gets no final 100% progress, only the custom result.
        if (!this.isStop()) {
            this.feedbackProgress(100,
                    ResManager.loadKDString("导出完成。", "RealTimeJobExportHandler_3", "epm-epml-formplugin"), null);
        }
        this.feedbackCustomdata(getCustomResult(exportService, urls));
    }

    /**
     * success is always true. isStop is read when this is called, and exportMsg is the service's
     * collected message text.
     */
    public Map<String, Object> getCustomResult(AbstractCheckExportService exportService, List<String> downFileUrls) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("isStop", this.isStop());
        result.put("exportMsg", exportService.getExportMsg().getMessageText());
        result.put("urls", downFileUrls);
        return result;
    }

    public AbstractCheckExportService initExportService(Map<String, Object> param) {
        // The parameter map must hold a serialized CheckQueryParam string under queryParam, and
        // the factory picks the export service from it.
        CheckQueryParam queryParam = (CheckQueryParam) ObjectSerialUtil.deSerializedBytes((String) param.get("queryParam"));
        return CheckDataExportServiceFactory.getCheckDataExportService(queryParam);
    }
}
