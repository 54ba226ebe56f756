/*
 * Drives the voucher bill form: it fills the form from a template, a copy or a query according to
 * the openType custom parameter, saves it through EPMDVoucherHelper, and moves its bill status
 * among the codes A, B, C, D and E for submit, posting and reject. Most form events are handed to
 * an EPMDVoucherBaseService that initialize builds, so initialize must run before registerListener
 * and every later event. After each load or status change, changeBillStatus and changeViewStatus
 * refresh the status label, field visibility and button enablement. Ids of entry rows chosen for
 * deletion are kept in the page cache and passed to the next save.
 */
package kd.epm.epdm.formplugin.voucher;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherConstant;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherDescConstant;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epdm.business.period.PeriodHelper;
import kd.epm.epdm.business.trace.TraceDataHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherServiceHelper;
import kd.epm.epdm.common.service.EPDMDBService;
import kd.epm.epdm.service.voucher.EPMDVoucherBaseService;

/**
 * 功能描述：用于凭证单据的插件控制 <br/>
 *
 */
public class EPMDVoucherPlugin extends AbstractBasePlugIn {


    /**
     * changeViewStatus shows the status label and the other-field panel only when the operation
     * status is VIEW.
     */
    private static final String STATUS_LABEL = "billstatuslabel";
    private static final String NUMBER_PANEL = "numberpanel";
    private static final String OTHER_PANEL = "otherfieldpanel";
    //保存
    private static final String BTN_SAVE = "btn_save";
    //提交
    private static final String BTN_SUBMIT = "btn_submit";
    // 过账
    private static final String BTN_POSTING = "btn_posting";
    //驳回
    private static final String BTN_REJECT = "btn_reject";

    /**
     * Operation key for continuous add, which opens a fresh voucher form and closes this one if it
     * holds no unsaved changes.
     */
    private static final String BTN_CONTINUOUS_ADD = "btn_continuousadd";
    //组织
    private static final String ORG = "org";
    //期间
    private static final String PERIOD = "period";

    // 采集任务
    private static final String COLLECTION_TASK = "collectiontask";

    /**
     * Key of the voucher-row entry entity; row selection, per-row checks, currency copying and the
     * unique-key reads of row 0 all use it.
     */
    private static final String TREE_ENTITY = "voucherrows";

    /**
     * Hidden by changeViewStatus while the form is in view status.
     */
    private static final String ADD_TITLE_LABEL = "buttonap1";
    //删除分录行
    public static final String DELETEENTRY = "deleteentry";

    /**
     * Page-cache key under which the JSON set of voucher-row ids marked for deletion is kept
     * across requests.
     */
    public static final String KEY_DEL_VOUCHERID = "KEY_DEL_VOUCHERID";

    /**
     * Built in initialize with the current view; most events are forwarded to it, so nothing may
     * call it before initialize runs.
     */
    private EPMDVoucherBaseService epmdVoucherBaseService;

    private static final Log log = LogFactory.getLog(EPMDVoucherPlugin.class);

    /**
     * Id of the first selected row at the last delete-entry operation; afterDoOperation merges
     * deleted ids into the cache only when this is non-null.
     */
    private Long DEL_VOUCHERID;

    /**
     * Ids of every row selected at the last delete-entry operation, cleared and refilled each time
     * beforeDoOperation sees one.
     */
    private final Set<Long> delRowVoucherIds = new HashSet<>();


    /**
     * Creates the base service here because registerListener and every later event handler depend
     * on it.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.epmdVoucherBaseService = new EPMDVoucherBaseService(getView());
    }

    /**
     * Lets the base service attach its own listeners to controls through this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.epmdVoucherBaseService.registerListener(this);
    }

    /**
     * Pushes the status from the show parameter to the client and records its name in the page
     * cache through setOperationStatus.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        setOperationStatus(status);

    }

    /**
     * Closed-form callbacks are handled entirely by the base service.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        epmdVoucherBaseService.closedCallBack(closedCallBackEvent);
    }

    /**
     * The openType custom parameter must be present and match an OpenType name; a null value makes
     * valueOf throw a NullPointerException and an unknown name an IllegalArgumentException.
     * Template and copy loads count as unsaved new data, so dataChanged becomes true; a hyperlink
     * load keeps the model's current flag. That flag is restored after all view refreshes so that
     * filling the model does not by itself mark the form dirty.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String openTypeString = (String) parameter.getCustomParam("openType");
        EPMDVoucherConstant.OpenType openType = EPMDVoucherConstant.OpenType.valueOf(openTypeString);
        IDataModel dataModel = this.getModel();
        boolean dataChanged = false;
        // 来自模板打开的
        if (EPMDVoucherConstant.OpenType.TEMPLATE == openType) {
            Object tempId = parameter.getCustomParam("tempId");
            if (tempId != null) {
                // The form is filled from the template only when a tempId was passed; otherwise
                // the form stays unchanged and is not marked dirty.
                epmdVoucherBaseService.fillByTemplate(tempId, dataModel);
                this.getView().updateView(TREE_ENTITY);
                dataModel.setValue("createdate", new Date());
                dataModel.setValue("creater", RequestContext.get().getCurrUserId());
                dataChanged = true;
            }

        } else if (EPMDVoucherConstant.OpenType.COPY == openType) {
            // Builds the lookup from the custom parameters named by filterUniKeyList, each of
            // which must be a String or absent; fillByQuery then loads the voucher that matches
            // them.
            Map<String, String> filterMap = new HashMap<>(16);
            for (int i = 0; i < EPMDVoucherHelper.filterUniKeyList.size(); i++) {
                filterMap.put(EPMDVoucherHelper.filterUniKeyList.get(i), (String) parameter.getCustomParam(EPMDVoucherHelper.filterUniKeyList.get(i)));
            }
            epmdVoucherBaseService.fillByQuery(filterMap);

            // A copy is reset to a new draft: bill status A, source type B, source system "EPM",
            // with no number, collection task or creator name, and the current user and time as
            // creator and creation date.
            dataModel.setValue("billstatus", EPMDVoucherDescConstant.BillStatus.A.getCode());
            dataModel.setValue("sourcestype", EPMDVoucherDescConstant.SourcesType.B.getCode());
            dataModel.setValue("sourcesys", "epm".toUpperCase(Locale.ROOT));
            dataModel.setValue("number", null);
            dataModel.setValue(COLLECTION_TASK, null);
            dataModel.setValue("createdate", new Date());
            dataModel.setValue("creater", RequestContext.get().getCurrUserId());
            dataModel.setValue("createrstr", null);
            // A row id of 0 makes each copied row save as a new row rather than overwrite the
            // source voucher's row.
            dataModel.getEntryEntity(TREE_ENTITY).forEach(dy -> {
                dy.set("id", 0L);
            });
            dataChanged = true;
        } else if (EPMDVoucherConstant.OpenType.HYPER_LINK == openType) {
            // Read before fillByQuery so that the refill from the query is not counted as a user
            // change.
            dataChanged = dataModel.getDataChanged();
            Map<String, String> filterMap = new HashMap<>(16);
            for (int i = 0; i < EPMDVoucherHelper.filterUniKeyList.size(); i++) {
                filterMap.put(EPMDVoucherHelper.filterUniKeyList.get(i), (String) parameter.getCustomParam(EPMDVoucherHelper.filterUniKeyList.get(i)));
            }
            epmdVoucherBaseService.fillByQuery(filterMap);

        }
        // The steps run in this order because changeViewStatus reads the operation status that the
        // base service holds after afterBindData, and the title area and column names depend on
        // fields already filled.
        epmdVoucherBaseService.afterBindData();
        this.changeBillStatus();
        epmdVoucherBaseService.hideEntryFields();
        epmdVoucherBaseService.initOtherTitleArea(epmdVoucherBaseService.getOperationStatus());
        epmdVoucherBaseService.updateEntryColName();
        dataModel.setDataChanged(dataChanged);
        this.changeViewStatus();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        epmdVoucherBaseService.propertyChanged(e);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only FormOperate sources are expected here; any other source type would fail the cast.
        FormOperate formOperate = (FormOperate) args.getSource();
        String itemKey = formOperate.getOperateKey();
        if (DELETEENTRY.equals(itemKey)) {
            int[] rows = ((EntryGrid) this.getControl(TREE_ENTITY)).getSelectRows();
            if (null != rows && rows.length > 0) {
                // The ids of all selected rows are recorded, and this runs before the delete
                // removes the rows from the model. When nothing is selected, the fields keep
                // whatever values they last held.
                DEL_VOUCHERID = ((DynamicObject) getModel().getEntryEntity(TREE_ENTITY).get(rows[0])).getLong("id");
                // The previous selection is discarded so that only rows chosen for this delete are
                // merged into the cache later.
                delRowVoucherIds.clear();
                for (int row : rows) {
                    delRowVoucherIds.add(((DynamicObject) getModel().getEntryEntity(TREE_ENTITY).get(row)).getLong("id"));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        // Posting, reject, continuous add and the title and column operations run whatever the
        // platform result is; save and submit also require success.
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        OperationResult operationResult = eventArgs.getOperationResult();
        // Save and submit run only after the platform operation succeeded.
        if (BTN_SAVE.equals(itemKey) && operationResult.isSuccess()) {
            // 保存--保存到凭证数据表
            DynamicObject[] save = doSave(dataEntity -> this.checkSave(dataEntity));

            this.getModel().setDataChanged(false);
            // The tip lists the first unique-key value of every voucher returned by the save.
            this.successTip(currentVoucher(save), EPMDVoucherServiceHelper.ButtonEnum.SAVE);
        } else if (BTN_SUBMIT.equals(itemKey) && operationResult.isSuccess()) {
            // 提交
            DynamicObject[] save = doSave(dataEntity -> this.checkSubmit(dataEntity));

            // The status check runs on the model after the save; only statuses A, C and E may move
            // to B, and anything else stops with an error before any status change.
            Object billStatus = this.getModel().getValue("billstatus");
            EPMDVoucherDescConstant.BillStatus status = EPMDVoucherDescConstant.BillStatus.getBillStatusByCode(billStatus);
            if (EPMDVoucherDescConstant.BillStatus.A != status && EPMDVoucherDescConstant.BillStatus.C != status && EPMDVoucherDescConstant.BillStatus.E != status) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("非草稿、已驳回或反过账状态，不能提交。",
                                "EPMDVoucherPlugin_1", "epm-epml-formplugin", new Object[0])
                );
                return;
            }
            EPMDVoucherDescConstant.BillStatus targetStatus = EPMDVoucherDescConstant.BillStatus.B;
            List<Map<String, String>> numberSys = currentVoucher(save);
            // changeStatus returns a list, and any entry in it is treated as failure; the model is
            // updated only when the list comes back empty.
            List<String> result = EPMDVoucherHelper.changeStatus(numberSys, status, targetStatus, false);
            if (!result.isEmpty()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("提交失败。",
                                "EPMDVoucherPlugin_2", "epm-epml-formplugin", new Object[0])
                );
                return;
            }
            this.getModel().setValue("billstatus", targetStatus.getCode());
            this.changeBillStatus();
            this.changeViewStatus();
            this.getModel().setDataChanged(false);
            this.successTip(numberSys, EPMDVoucherServiceHelper.ButtonEnum.SUBMIT);

            // Switches the form to hyperlink mode and copies the first saved voucher's unique keys
            // into the show parameters, so the refresh reloads that voucher through fillByQuery in
            // afterBindData.
            FormShowParameter parameter = getView().getFormShowParameter();
            parameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.HYPER_LINK.name());
            if (!numberSys.isEmpty()) {
                Map<String, String> map = numberSys.get(0);
                map.keySet().stream().forEach(k -> parameter.setCustomParam(k, map.get(k)));
            }
            this.getView().invokeOperation("refresh");
        } else if (BTN_POSTING.equals(itemKey)) {
            // 过账

            EPMDVoucherDescConstant.BillStatus sourceStatus = EPMDVoucherDescConstant.BillStatus.B;
            // Posting is accepted only from status B and moves to D; the unique keys come from the
            // model's first row, not from a save.
            EPMDVoucherDescConstant.BillStatus targetStatus = EPMDVoucherDescConstant.BillStatus.D;

            List<Map<String, String>> numberSys = currentVoucher();
            List<String> result = EPMDVoucherHelper.changeStatus(numberSys, sourceStatus, targetStatus, false);
            if (!result.isEmpty()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("过账失败。",
                                "EPMDVoucherPlugin_3", "epm-epml-formplugin", new Object[0])
                );
                return;
            }
            this.getModel().setValue("billstatus", targetStatus.getCode());
            this.changeBillStatus();
            this.changeViewStatus();
            this.getModel().setDataChanged(false);
            this.successTip(numberSys, EPMDVoucherServiceHelper.ButtonEnum.POSTING);

        } else if (BTN_REJECT.equals(itemKey)) {
            // 驳回

            EPMDVoucherDescConstant.BillStatus sourceStatus = EPMDVoucherDescConstant.BillStatus.B;
            // Reject is accepted only from status B and moves to C, after which the form refreshes
            // from the stored data.
            EPMDVoucherDescConstant.BillStatus targetStatus = EPMDVoucherDescConstant.BillStatus.C;

            List<Map<String, String>> numberSys = currentVoucher();
            List<String> result = EPMDVoucherHelper.changeStatus(numberSys, sourceStatus, targetStatus, false);
            if (!result.isEmpty()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("驳回失败。",
                                "EPMDVoucherPlugin_4", "epm-epml-formplugin", new Object[0])
                );
                return;
            }
            this.getModel().setValue("billstatus", targetStatus.getCode());
            this.changeBillStatus();
            this.changeViewStatus();
            this.getModel().setDataChanged(false);
            this.successTip(numberSys, EPMDVoucherServiceHelper.ButtonEnum.REJECT);
            this.getView().invokeOperation("refresh");
        } else if (BTN_CONTINUOUS_ADD.equals(itemKey)) {
            // 连续新增
            BillShowParameter pa = new BillShowParameter();
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(pa, getView(), getView().getFormShowParameter().getAppId());
            pa.setFormId("epdm_voucher");


            pa.setStatus(OperationStatus.ADDNEW);
            // The second call replaces the first, so the new form opens with openType NEW.
            pa.setCustomParam("openType", EPMDVoucherConstant.OpenType.TEMPLATE);
            pa.setCustomParam("openType", EPMDVoucherConstant.OpenType.NEW);

            // The close callback key matches the form id; the base service's closedCallBack
            // receives it when the new form closes.
            pa.setCloseCallBack(new CloseCallBack(this, "epdm_voucher"));
            this.getView().showForm(pa);
            // The current form closes only when it holds no unsaved changes; otherwise it stays
            // open beside the new one.
            if (!this.getModel().getDataChanged()) {
                this.getView().close();
            }
        } else if ("choosecol".equals(itemKey)) {
            epmdVoucherBaseService.chooseCloOpr(this);
        } else if ("add_title_field".equals(itemKey)) {
            epmdVoucherBaseService.addTitleFieldOpr(this);
        } else if ("show_more_title".equals(itemKey)) {
            epmdVoucherBaseService.showMoreTitleOpr();
        } else if (DELETEENTRY.equals(itemKey) && null != DEL_VOUCHERID) {
            // Merges this delete's row ids into the ids already cached, so several deletes before
            // one save add up; doSave passes the whole set to saveNew.
            Set<Long> delVoucherIds = this.getDelVoucherIds();
            delVoucherIds.addAll(delRowVoucherIds);
            this.getPageCache().put(KEY_DEL_VOUCHERID, JSONUtils.toString(delVoucherIds));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        this.epmdVoucherBaseService.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Every clicked source is cast to Control, and only its key is passed to the base service.
        Control source = (Control) evt.getSource();
        epmdVoucherBaseService.click(source.getKey(), this);
    }

    /**
     * Returns an empty set when nothing is cached yet; otherwise it parses the JSON that
     * afterDoOperation stored under the same key.
     */
    private Set<Long> getDelVoucherIds() {
        String seria = this.getPageCache().get(KEY_DEL_VOUCHERID);
        Set<Long> delVoucherIds;
        if (StringUtils.isEmpty(seria)) {
            delVoucherIds = new HashSet<>();
        } else {
            delVoucherIds = JSONUtils.parse(seria, Set.class);
        }
        return delVoucherIds;
    }

    /**
     * 保存操作
     *
     */
    private DynamicObject[] doSave(Consumer<DynamicObject> checkFun) {
        // Runs a fixed sequence before storing: permission check, open-period check, filling the
        // creator and modifier name strings, rejecting source type A, copying each row's currency
        // number, then the caller's check. Any of these steps can stop the save with a
        // KDBizException.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String sys = dataEntity.getString("sourcestype");

        String number = dataEntity.getString("number");
        // 之前保存过、是修改操作
        Map<String, String> transMap = new HashMap<>(16);
        // Pairs key i of filterUniKeyList with field i of uniKeyList, so filterUniKeyList must be
        // at least as long as uniKeyList and in the same order.
        for (int i = 0; i < EPMDVoucherHelper.uniKeyList.size(); i++) {
            transMap.put(EPMDVoucherHelper.filterUniKeyList.get(i), dataEntity.getString(EPMDVoucherHelper.uniKeyList.get(i)));
        }
        QFilter qFilter = EPMDVoucherHelper.uniqueFilter(transMap);
        // A voucher counts as an edit only when it has a number and a stored record matches its
        // unique keys; each case checks a different permission item.
        if (StringUtils.isNotEmpty(number) && EPDMDBService.getVoucher().exists("epdm_voucherdesc", new QFilter[]{qFilter})) {
            this.checkPermission("4715a0df000000ac",
                    ResManager.loadKDString("修改", "EPMDVoucherPlugin_5",
                            "epm-epml-formplugin", new Object[0]));
        } else {
            this.checkPermission("0=KX5+QVF5+R",
                    OperationTypeEnum.SAVE.getNameString());
        }
        DynamicObject period = (DynamicObject) this.getModel().getValue("periodbasedata");
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgbasedata");
        // The period check runs only when both base-data values are set and they are of types
        // epml_period and epml_accountorg; other types skip it.
        if (period != null && org != null) {
            String periodEntityType = period.getDataEntityType().getName();
            String orgEntityType = org.getDataEntityType().getName();
            if ("epml_period".equals(periodEntityType) && "epml_accountorg".equals(orgEntityType)) {
                if (!PeriodHelper.get().isPeriodOn(period.getLong("id"), org.getLong("id"))) {
                    throw new KDBizException(ResManager.loadKDString("期间状态未开启或已关闭，请先开启期间。",
                            "EPMDVoucherPlugin_17", "epm-epml-formplugin", new Object[0]));
                }
            }
        }

        Object creator = this.getModel().getValue("creater");
        String creatorStr = (String) this.getModel().getValue("createrstr");
        // The creator's name is copied only when createrstr is still empty, so an existing creator
        // string survives later saves; in that case creater must hold a DynamicObject.
        if (StringUtils.isEmpty(creatorStr)) {
            this.getModel().setValue("createrstr", ((DynamicObject) creator).getString("name"));
        }

        Object modifier = this.getModel().getValue("modifier");
        // The modifier's name is refreshed on every save and requires modifier to hold a
        // DynamicObject.
        this.getModel().setValue("modifierstr", ((DynamicObject) modifier).getString("name"));


        if (EPMDVoucherDescConstant.SourcesType.A.getCode().equals(sys)) {
            throw new KDBizException(ResManager.loadKDString("当前凭证来源类型为EPM凭证采集，不能执行操作。",
                    "EPMDVoucherPlugin_6", "epm-epml-formplugin", new Object[0]));
        }

        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(TREE_ENTITY);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // Each row's currencystr is filled from the referenced currency's number before the
            // checks and the save.
            dynamicObject.set("currencystr",  dynamicObject.getString("currency.number"));
        }

        checkFun.accept(dataEntity);
        // The cached ids of deleted rows are passed in with the entity; the number of the first
        // saved object is written back to the form.
        DynamicObject[] save = EPMDVoucherHelper.saveNew(dataEntity, getDelVoucherIds());
        // 把主键number更新到前端
        this.getModel().setValue("number", save[0].get("number"));
        this.getView().updateView("number");
        return save;
    }

    /**
     * 判定当前用户是否有权限
     *
     * @param permItemId 权限id
     * @param permissionName 权限名称(多语言)
     */
    private void checkPermission(String permItemId, String permissionName) {
        // The check is scoped to the app of the current view and to the epdm_voucher entity; the
        // localized message puts permissionName in place of %1$s.
        String appPkId = AppUtils.getAppPkId(this.getView());
        boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId,
                "epdm_voucher", permItemId);
        if (!permission) {
            throw new KDBizException(String.format(ResManager.loadKDString("无“凭证”的“%1$s”权限，请联系管理员。", "EPMDVoucherPlugin_7",
                    "epm-epml-formplugin", new Object[0]), permissionName));
        }
    }



    /**
     * 保存前数据不允许为空
     */
    private void checkSave(DynamicObject dataEntity) {
        // Save only requires org and period to be non-empty; unlike checkSubmit it allows CJK
        // characters and does not look at the rows.
        String org = dataEntity.getString(ORG);
        if (StringUtils.isEmpty(org)) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "EPMDVoucherPlugin_8", "epm-epml-formplugin", new Object[0]));
        }
        String period = dataEntity.getString(PERIOD);
        if (StringUtils.isEmpty(period)) {
            throw new KDBizException(ResManager.loadKDString("期间不能为空", "EPMDVoucherPlugin_10", "epm-epml-formplugin", new Object[0]));
        }
    }

    /**
     * 字符串中包含中文
     */
    private boolean containsChinese(String str) {
        // Matches code points U+4E00 to U+9FA5, the common CJK unified ideographs; find returns
        // true at the first match, and an empty string gives false. The argument must not be null,
        // which is why checkSubmit tests for null before calling it.
        Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    /**
     * 切换状态后，检查数据检查能不能提交到EPM凭证表中
     */
    private void checkSubmit(DynamicObject dataEntity) {
        // 组织+期间+科目+币别 要非空
        // 组织 期间不能含有中文
        String org = dataEntity.getString(ORG);
        if (org == null || StringUtils.isEmpty(org)) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "EPMDVoucherPlugin_8", "epm-epml-formplugin", new Object[0]));
        }
        if (containsChinese(org)) {
            throw new KDBizException(ResManager.loadKDString("组织不能含中文", "EPMDVoucherPlugin_9", "epm-epml-formplugin", new Object[0]));
        }
        String period = dataEntity.getString(PERIOD);
        if (period == null || StringUtils.isEmpty(period)) {
            throw new KDBizException(ResManager.loadKDString("期间不能为空", "EPMDVoucherPlugin_10", "epm-epml-formplugin", new Object[0]));
        }
        if (containsChinese(period)) {
            throw new KDBizException(ResManager.loadKDString("期间不能含中文", "EPMDVoucherPlugin_11", "epm-epml-formplugin", new Object[0]));
        }
        DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection(TREE_ENTITY);
        // Row numbers in the messages are 1-based: the first row, i = 0, is reported as row 1. The
        // first failing row stops the check.
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            String account = dynamicObject.getString("account");
            if (account == null || StringUtils.isEmpty(account)) {
                throw new KDBizException(String.format(ResManager.loadKDString("分录行第%1$s科目不能为空。", "EPMDVoucherPlugin_12",
                        "epm-epml-formplugin", new Object[0]), (i + 1)));
            } else {
                if (containsChinese(account)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("分录行第%1$s科目不能含中文。", "EPMDVoucherPlugin_13",
                            "epm-epml-formplugin",
                            new Object[0]), (i + 1)));
                }
            }

            DynamicObject currency = dynamicObject.getDynamicObject("currency");
            if (currency == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("分录行第%1$s行币种不能为空。", "EPMDVoucherPlugin_14",
                        "epm-epml-formplugin", new Object[0]), (i + 1)));
            }

        }
    }


    /**
     * 设置操作状态
     */
    private OperationStatus setOperationStatus(OperationStatus status) {
        // Sends a setFormStatus client action with the status value and records the status name in
        // the page cache under "OperationStatus"; the status is returned unchanged.
        IFormView view = this.getView();
        IClientViewProxy service = view.getService(IClientViewProxy.class);
        service.addAction("setFormStatus", status.getValue());
        this.getPageCache().put("OperationStatus", status.name());
        return status;
    }

    /**
     * 当前凭证
     */
    private List<Map<String, String>> currentVoucher() {
        // Reads each unique key from entry row 0, so the form needs at least one row. The key
        // bookeddaterow is formatted as "yyyy-MM-dd HH:mm:ss" and left out when null; every other
        // key is put as a String, and a null value is kept.
        Map<String, String> voucherMap = new HashMap<>(16);
        for (int i = 0; i < EPMDVoucherHelper.filterUniKeyList.size(); i++) {
            if (EPMDVoucherHelper.filterUniKeyList.get(i).equals("bookeddaterow")) {
                Date date = (Date) this.getModel().getValue(EPMDVoucherHelper.filterUniKeyList.get(i), 0);
                if (date != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    voucherMap.put(EPMDVoucherHelper.filterUniKeyList.get(i), sdf.format(date));
                }
            } else {
                voucherMap.put(EPMDVoucherHelper.filterUniKeyList.get(i), (String) this.getModel().getValue(EPMDVoucherHelper.filterUniKeyList.get(i), 0));
            }
        }
        // Always returns a one-element list so that changeStatus and successTip can take it alike
        // with the list built from saved objects.
        List<Map<String, String>> numberSys = Lists.newArrayList(voucherMap);
        return numberSys;
    }

    public List<Map<String, String>> currentVoucher(DynamicObject[] save) {
        // Builds one map per saved object, keyed by filterUniKeyList with values read from the
        // matching uniKeyList fields, the same pairing used in doSave.
        List<Map<String, String>> numberSys = Arrays.stream(save).map(dy -> {
            Map<String, String> voucherMap = new HashMap<>(16);
            for (int i = 0; i < EPMDVoucherHelper.uniKeyList.size(); i++) {
                voucherMap.put(EPMDVoucherHelper.filterUniKeyList.get(i), dy.getString(EPMDVoucherHelper.uniKeyList.get(i)));
            }
            return voucherMap;
        }).collect(Collectors.toList());
        return numberSys;
    }


    /**
     * change the view style by billStatus
     */
    private void changeViewStatus() {
        IDataModel dataModel = this.getModel();
        Object billStatus = dataModel.getValue("billstatus");
        Object sys = dataModel.getValue("sourcestype");
        // Only source types B and C count as not collected; for any other type, including A, save
        // and submit are disabled below.
        boolean isNotCollection = EPMDVoucherDescConstant.SourcesType.B.getCode().equals(sys) ||
                EPMDVoucherDescConstant.SourcesType.C.getCode().equals(sys);

        EPMDVoucherDescConstant.BillStatus status = EPMDVoucherDescConstant.BillStatus.getBillStatusByCode(billStatus);

        OperationStatus operationStatus = epmdVoucherBaseService.getOperationStatus();
        // Pushes the base service's operation status to the client before the visibility and
        // enablement rules below read it.
        this.setOperationStatus(operationStatus);
        boolean isViewStatus = OperationStatus.VIEW == operationStatus;

        this.getView().setVisible(isViewStatus, STATUS_LABEL, OTHER_PANEL);
        // The org text field is shown when org has a page-cache entry or the form is in view
        // status; the org base-data field's visibility is then decided by the base service, given
        // the opposite of that result.
        boolean isOrgStr = this.getPageCache().get(ORG) != null || isViewStatus;
        this.getView().setVisible(isOrgStr, ORG);
        boolean isOrgBase = epmdVoucherBaseService.getBaseDataFieldVisible("orgbasedata", !isOrgStr);
        this.getView().setVisible(isOrgBase, "orgbasedata");
        boolean isPeriodStr = this.getPageCache().get(PERIOD) != null || isViewStatus;
        this.getView().setVisible(isPeriodStr, PERIOD);

        // The period base-data field is always shown exactly when the period text field is hidden.
        this.getView().setVisible(!isPeriodStr, "periodbasedata");
        this.getView().setVisible(!isViewStatus,ADD_TITLE_LABEL);

        // Reject is enabled only for a non-collected voucher in status B. Posting is enabled for a
        // non-collected voucher not yet in status D and outside trace view, so a status D voucher
        // has it disabled.
        boolean isSubmit = isNotCollection && EPMDVoucherDescConstant.BillStatus.B == status;
        boolean isPosting = isNotCollection && EPMDVoucherDescConstant.BillStatus.D == status;
        this.getView().setEnable(isSubmit, BTN_REJECT);
        this.getView().setEnable(isNotCollection && !isPosting && !TraceDataHelper.isTrace(this.getView()), BTN_POSTING);
        if (!isNotCollection) {
            // For non-collected vouchers, save and submit keep whatever enablement they already
            // had; this only ever disables them.
            this.getView().setEnable(false, BTN_SUBMIT, BTN_SAVE);
        }
        // In a trace view, continuous add is disabled.
        this.getView().setEnable(!TraceDataHelper.isTrace(this.getView()), BTN_CONTINUOUS_ADD);

    }

    /**
     * 改变单据状态字段的显示
     */
    private void changeBillStatus() {
        // An unknown or empty status code makes the label text empty rather than failing.
        Object billStatus = this.getModel().getValue("billstatus");
        Label billStatusControl = this.getControl(STATUS_LABEL);
        EPMDVoucherDescConstant.BillStatus status = EPMDVoucherDescConstant.BillStatus.getBillStatusByCode(billStatus);
        billStatusControl.setText(status == null ? "" : status.getDes());
    }

    /**
     * 操作成功的提示
     *
     * @param dataUniqueKey 要显示的数据的唯一键
     */
    private void successTip(List<Map<String, String>> dataUniqueKey, EPMDVoucherServiceHelper.ButtonEnum buttonEnum) {
        // Joins the first unique-key value of each map with ";", so two vouchers whose values are
        // V1 and V2 produce "V1;V2". That string fills the localized success tip of the given
        // button.
        StringJoiner stringJoiner = new StringJoiner(";");
        dataUniqueKey.forEach(map -> {
            stringJoiner.add(map.get(EPMDVoucherHelper.filterUniKeyList.get(0)));
        });
        MultiLangEnumBridge successTipLocale = buttonEnum.getSuccessTipLocale();
        MultiLangEnumBridge tip = new MultiLangEnumBridge(
                successTipLocale.getDescription(),
                successTipLocale.getResourceID(),
                successTipLocale.getSystemType(),
                stringJoiner.toString());
        this.getView().showSuccessNotification(tip.loadKDString());
        // The same tip is written to the operation log under the entity name, with the button
        // enum's name in lower case as the operation type.
        OperationLogUtil.writeLog(this.getModel().getDataEntityType().getName(),
                new OperationTypeInfo(buttonEnum.name().toLowerCase(Locale.ENGLISH), buttonEnum.getButtonNameLocale()),
                tip);
    }

}
