/*
 * Runs a progress dialog for an import that can cover several db types one after another. On
 * creation it loads the scheme's db type list, reuses or inserts a log id and starts the progress
 * bar. Each progress poll reads the import state from the app cache, keyed by scheme, log and db
 * type. The first poll launches the import, a finished db type moves the run on to the next one,
 * and the last one ends in a success or failure panel. The page cache holds the db types, log id,
 * start flag and last seen import info, and closing the dialog hands that info to the parent.
 */
package kd.epm.epdm.formplugin.importscheme;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.cache.helper.AppCacheProxyServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.importscheme.EPDMAbstractImportService;
import kd.epm.epdm.business.importscheme.EPDMImportInfo;
import kd.epm.epdm.business.importscheme.EPDMImportLogHelper;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.business.importscheme.EPDMImportServiceFactory;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;
import kd.epm.epdm.common.enums.ImportDBTypeEnum;

/**
 * 引入过程中插件
 */
public class EPDMImportingPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Page cache key for the log id, which also feeds the suspend keys and the lookup of the
     * current db type index.
     */
    private static final String IMPORT_PROGRESS_ID = "IMPORT_PROGRESS_ID";

    /**
     * Page cache key for the serialized list of db types to import, in order.
     */
    private static final String IMPORT_DBTYPES = "IMPORT_DBTYPES";

    /**
     * Page cache key for the JSON of the last non-null import info seen while polling;
     * beforeClosed reads it.
     */
    private static final String IMPORT_INFOS = "IMPORT_INFOS";

    /**
     * Attaches this plugin to the progress bar so onProgress runs on each poll, and listens to
     * both buttons so beforeClick can intercept cancel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progress = this.getControl("progressbarap");
        progress.addProgressListener(this);
        addClickListeners("btnresult", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The result panels and OK button stay hidden until onProgress sees completion.
        this.getView().setVisible(Boolean.FALSE,"failpanel","successpanel","btnok");
        long schemeId = getSchemeId();
        List<ImportDBTypeEnum> dbTypes = EPDMImportSchemeHelper.getImportDBType(schemeId);
        // The list is stored so later events (beforeClick, onProgress, beforeClosed) read the same
        // order without asking the scheme again.
        getPageCache().put(IMPORT_DBTYPES, ObjectSerialUtil.toByteSerialized(dbTypes));

        //未传入logId时插入一条新日志
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String logId = (String) customParams.get("logId");
        // A log id passed by the caller is reused; otherwise a new log row is inserted for this
        // scheme, import type and db types.
        if (StringUtils.isEmpty(logId)) {
            EPDMImportLogConstant.ImportTypeEnum importTypeEnum = EPDMImportLogConstant.ImportTypeEnum.getImportTypeByNumber(getImportType());
            long logIdL = EPDMImportLogHelper.insertNewLog(schemeId, importTypeEnum, dbTypes);
            logId = String.valueOf(logIdL);
        }

        // Every later lookup of the log id goes through getLogId, which reads this entry.
        getPageCache().put(IMPORT_PROGRESS_ID, logId);

        // 展示当前引入位置对应的dbtype
        int index = EPDMAbstractImportService.getImportDBTypeIndex(logId);
        if (index < dbTypes.size()) {
            displayDBType(dbTypes.get(index));
        }

        ProgressBar progress = this.getControl("progressbarap");
        // Starting the bar begins the onProgress polling; if starting throws, the bar is set to
        // 100 with an interrupted text.
        try {
            progress.setPercent(0);
            progress.start();
        }catch(Exception ex){
            progress.setPercent(100, ResManager.loadKDString("异常中断", "EPDMImportingPlugin_1", "epm-epml-formplugin", new Object[0]));
            // A business exception's own message is shown; any other exception gets a generic "see
            // the log" message.
            String errMsg = ex instanceof KDBizException ? ex.getMessage()
                    : ResManager.loadKDString("引入过程中失败，请查日志分析。", "EPDMImportingPlugin_2", "epm-epml-formplugin",
                    new Object[0]);
            this.getView().showErrorNotification(errMsg);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Any Label source opens the import log for the current log id; other sources do nothing
        // here.
        if (source instanceof Label) {
            EPDMImportLogHelper.openImportLogInfo(this.getView(), getLogId());
        }
    }

    /**
     * 取消时若还有后续dbtype未引入，先弹出确认
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String ckey = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(ckey)) {
            List<ImportDBTypeEnum> dbtypes = getImportDBTypeByCache();
            int index = EPDMAbstractImportService.getImportDBTypeIndex(getLogId());
            // Confirmation is asked only while a later db type remains. With 3 types, index 1 asks
            // about the type at index 2, and index 2 lets cancel go through. Cancelling the event
            // holds the click until the user answers.
            if (dbtypes.size() > 1 && index < dbtypes.size() - 1) {
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("后台执行会中断%s的导入，请确认。",
                                "EPDMImportingPlugin_5", "epm-epml-formplugin", new Object[0]),
                                dbtypes.get(index + 1).getLabel()),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ckey, this));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes on the cancel callback closes the form; any other answer leaves the dialog
        // polling.
        if (MessageBoxResult.Yes == evt.getResult()) {
            switch (evt.getCallBackId()) {
                case "btncancel":
                    this.getView().invokeOperation("close");
                    break;
                default:
                    break;
            }
        }
    }

    // 轮询并展示此次引入任务的进度
    @Override
    public void onProgress(ProgressEvent progressEvent) {

        ProgressBar progressBar = (ProgressBar) progressEvent.getSource();

        String logId = getLogId();
        long logIdLong = Long.parseLong(logId);
        // isStart is read before setStart, so it is false only on the first poll of this page.
        boolean isStart = isStart();
        setStart();

        List<ImportDBTypeEnum> dbtypes = getImportDBTypeByCache();
        int index = EPDMAbstractImportService.getImportDBTypeIndex(logId);
        // dbType is null when the list is empty or the stored index is past its end; the suspend
        // key is then built with null.
        ImportDBTypeEnum dbType = CollectionUtils.isNotEmpty(dbtypes) && index < dbtypes.size()
                ? dbtypes.get(index)
                : null;

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String filePath = (String) customParams.get("filepath");

        // 带有文件路径时视为从开始页面进入
        boolean fromStartPage = filePath != null;

        EPDMImportInfo info = this.getImportState(dbType);
        // The import is launched only on a first poll with no cached state, a file path present
        // and index 0; otherwise the tick just reports state.
        if (!isStart && info == null && fromStartPage && index == 0) { // 第一次从开始页面过来
            importService(filePath, logIdLong, dbType, index);
        } else { // 后续轮询
            // Snapshot taken before the failure check so beforeClosed has the latest state; a null
            // info is ignored.
            cacheImportInfo(info);
            int progress;
            // Missing info or negative progress counts as failure: the error is shown and a
            // completed, all-zero info carrying the message is written back under the same key.
            if (info == null || (progress = info.getProgress()) < 0) {
                String err = info != null && !StringUtils.isEmpty(info.getErrorMsg()) ?  info.getErrorMsg() : ResManager.loadKDString("引入过程遇到未知错误。", "EPDMImportingPlugin_3", "epm-epml-formplugin", new Object[0]);
                this.getView().showErrorNotification(err);
                info = new EPDMImportInfo();
                info.setTotal(0);
                info.setFail(0);
                info.setResolveRow(0);
                info.setImportRow(0);
                info.setErrorMsg(err);
                info.setImportComplete(true);
                EPDMAbstractImportService.cacheImportInfo(getSuspendKey(dbType), info);
                return;
            }

            // 若还有后序dbType需要执行，则执行完毕本次进度条还需要等后序执行完毕后再停止
            if (info.isImportComplete() && index < dbtypes.size() - 1 && fromStartPage) {
                // Chaining: the index is saved under the log id before the next import starts, so
                // later polls and cancel checks see the new db type. For example, with 2 types a
                // finished index 0 starts index 1. The bar keeps running.
                index++;
                EPDMAbstractImportService.cacheImportDBType(logId, index);
                importService(filePath, logIdLong, dbtypes.get(index), index);
                displayDBType(dbtypes.get(index));
                return;
            }

            //进度完成后执行
            if (info.isImportComplete()) {
                this.getView().hideLoading();
                //隐藏进度条，显示提示信息
                this.getView().setVisible(Boolean.FALSE,"importpanel","btncancel","btnsuspend", "suspendpanel");

                this.getView().setVisible(Boolean.TRUE,"buttonap");
                // Success needs no failed rows and no exception flag; anything else shows the
                // failure counts.
                if (info.getFail() <= 0 && !info.isHasException()) {
                    successEnd(info);
                } else {
                    failEnd(info.getTotal(), info.getFail());
                }
                this.getView().setVisible(Boolean.TRUE,"btnok");
                progressBar.stop();
            } else {
                // 未完成时进度最多显示99
                progressEvent.setProgress(progress >= 100 ? 99 : progress);
                // 展示进度面板的数据值
                Label currRow = this.getControl("currentrow");
                Label handleRow = this.getControl("handlerow");
                currRow.setText("" + info.getResolveRow());
                handleRow.setText("" + (info.getImportRow() - 1));
                Label rowCount = this.getControl("rowcount");
                Label handleCount = this.getControl("handlecount");
                rowCount.setText("" + info.getTotal());
                // The row count and the handled count labels both show the total.
                handleCount.setText("" + info.getTotal());
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Prefers the polled snapshot; if none was cached it reads the app cache state of the last
        // db type, which may still be null and is returned to the parent as is.
        EPDMImportInfo info = getImportInfoPageCache();
        if (null == info) {
            List<ImportDBTypeEnum> dbtypes = getImportDBTypeByCache();
            info = this.getImportState(CollectionUtils.isNotEmpty(dbtypes) ? dbtypes.get(dbtypes.size() - 1) : null);
        }
        this.getView().returnDataToParent(info);
    }

    /**
     * 执行导入操作
     */
    private void importService(String filePath, long logIdLong, ImportDBTypeEnum dbtype, int index) {
        // A new service is built on each call with the scheme, file path and log id; the db type
        // and its index must be set before doImport.
        EPDMAbstractImportService importService = EPDMImportServiceFactory.buildEPDMImportService(null, getSchemeId(),
                filePath, logIdLong);
        importService.setDbtype(dbtype);
        importService.setDbtypeIndex(index);
        importService.doImport(filePath, getImportType());
    }

    private boolean isStart() {
        String start = getPageCache().get("isstart");
        // A missing or blank entry counts as not started.
        return !StringUtils.isBlank(start) && Boolean.parseBoolean(start);
    }

    private void setStart() {
        getPageCache().put("isstart", String.valueOf(true));
    }

    private EPDMImportInfo getImportState(ImportDBTypeEnum dbtype) {
        return AppCacheProxyServiceHelper.get(getSuspendKey(dbtype), EPDMImportInfo.class);
    }

    private String getSuspendKey(ImportDBTypeEnum dbtype) {
        // Keys combine scheme, log id and db type, so each db type of one run has its own state
        // entry.
        return EPDMAbstractImportService.getSuspendKey(getSchemeId(), getLogId(), dbtype);
    }

    /**
     * 引入成功后展示
     */
    private void successEnd(EPDMImportInfo info) {

        int total = info.getTotal();
        String errorMsg = info.getErrorMsg();
        Label success = this.getControl("successall");
        // The total is shown even when zero; a zero total also swaps in the "no valid data
        // imported" text.
        success.setText("" + total);
        if (total == 0) {
            Label allSuccessLabel = this.getControl("labelap10");
            allSuccessLabel.setText(ResManager.loadKDString("无有效数据引入", "EPDMImportingPlugin_4", "epm-epml-formplugin", new Object[0]));
        }
        // An error message on a successful run is still shown as extra information.
        if (StringUtils.isNotEmpty(errorMsg)) {
            Label extmsg = this.getControl("extmsg");
            extmsg.setText(errorMsg);
        }

        this.getView().setVisible(Boolean.TRUE,"successpanel");

        Map<String, Object> notHidden = new HashMap<>();
        notHidden.put("gr", 1);
        this.getView().updateControlMetadata("successpanel", notHidden);
    }

    /**
     * 引入失败后展示
     * @param total 总条数
     * @param fail 失败条数
     */
    private void failEnd(int total, int fail) {
        Label success = this.getControl("success");
        Label allSuccessLabel = this.getControl("failed");

        // Successful rows are total minus failed; total 10 with fail 3 shows 7 and 3.
        success.setText("" + (total - fail));
        allSuccessLabel.setText("" + fail);

        this.getView().setVisible(Boolean.TRUE,"failpanel");
        Map<String, Object> notHidden = new HashMap<>();
        notHidden.put("gr", 1);
        this.getView().updateControlMetadata("failpanel", notHidden);
    }

    /**
     * 获取此次导入logId标识
     */
    private String getLogId() {
        String logId = getPageCache().get(IMPORT_PROGRESS_ID);
        return logId;
    }

    /**
     * 获取当前执行方案号
     */
    private Long getSchemeId() {
        // The "importscheme" custom param must be a Long; afterCreateNewData unboxes it to long,
        // so a missing value fails there.
        return (Long) this.getView().getFormShowParameter().getCustomParam("importscheme");
    }

    /**
     * 获取引入类型
     */
    private String getImportType() {
        return (String) this.getView().getFormShowParameter().getCustomParam("importtype");
    }

    /**
     * 获取待引入的dbtype
     */
    private List<ImportDBTypeEnum> getImportDBTypeByCache() {
        // An empty list is returned when nothing is cached, so callers can size-check without a
        // null test.
        List<ImportDBTypeEnum> dbtype = Collections.emptyList();
        String seria = getPageCache().get(IMPORT_DBTYPES);
        if (StringUtils.isNotEmpty(seria)) {
            dbtype = (List<ImportDBTypeEnum>) ObjectSerialUtil.deSerializedBytes(seria);
        }
        return dbtype;
    }

    /**
     * 展示导入dbType
     */
    private void displayDBType(ImportDBTypeEnum dbType) {
        if (null != dbType) {
            Label labelap_dblink = this.getControl("labelap_dblink");
            // The label shows the db type in parentheses; a null type leaves the label unchanged.
            labelap_dblink.setText("(" + dbType.getLabel() + ")");
        }
    }

    private void cacheImportInfo(EPDMImportInfo info) {
        // A null info is skipped so the earlier snapshot survives.
        if (null != info) {
            getPageCache().put(IMPORT_INFOS, JSONUtils.toString(info));
        }
    }

    private EPDMImportInfo getImportInfoPageCache(){
        EPDMImportInfo info = null;
        String seria = getPageCache().get(IMPORT_INFOS);
        if (StringUtils.isNotEmpty(seria)) {
            info = (EPDMImportInfo)JSONUtils.parse(seria,EPDMImportInfo.class);
        }
        return info;
    }
}
