/*
 * Shows the voucher rows behind one balance record in a grid, and lets the user follow a hyperlink
 * from a row to either a voucher bill or a data flow topology view. afterCreateNewData reads the
 * balance id, any trace field values, a group-by flag and a serialized grouped balance from the
 * form's custom parameters. It passes them to EPDMVoucherSearchService along with a chain of
 * callbacks, and through those callbacks the service sets column visibility and captions, creates
 * grid rows, fills the balance header and reports missing balance keys. An AtomicInteger shared by
 * the row callback and the final label indexes each new row and yields the total row count.
 * registerListener attaches the hyperlink handler, which reads cell values from the same data
 * model.
 */
package kd.epm.epdm.formplugin.voucher;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherConstant;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.trace.TraceDataHelper;
import kd.epm.epdm.business.voucher.EPDMVoucherSearchService;
import kd.epm.epdm.business.voucher.EPMDVoucherHelper;

public class EPDMVoucherSearchPlugin extends AbstractBaseListPlugin {
    /**
     * Row-level grid field keys; the source system and source type are also passed to the opened
     * voucher under these same keys.
     */
    private static final String SOURCE_SYS = "sourcesysrow";
    private static final String NUMBER = "numberrow";
    private static final String ORG = "orgrow";
    private static final String PERIOD = "periodrow";
    private static final String SOURCE_TYPE = "sourcestyperow";
    private static final String COLLECTION_TASK = "collectiontaskrow";
    private static final String COLLECTOR_DATE = "collectordaterow";
    private static final String BATCH_NO = "batchnorow";
    private static final String ACCOUNT = "account";
    private static final String DEBIT_LOCAL = "debitlocal";
    private static final String CREDIT_LOCAL = "creditlocal";
    /**
     * Voucher columns requested by default; the service reports which are selected, and only those
     * grid columns stay visible.
     */
    private static final Set<String> DEFAULT_VOUCHER_FIELDS = Sets.newHashSet(NUMBER, ORG, PERIOD, SOURCE_TYPE, SOURCE_SYS, COLLECTION_TASK, COLLECTOR_DATE, BATCH_NO, ACCOUNT, DEBIT_LOCAL, CREDIT_LOCAL, "bookeddaterow");
    /**
     * Balance header fields requested by default; on the form each one is shown by a control whose
     * key is "bl" plus the field key.
     */
    private static final Set<String> DEFAULT_BALANCE_FIELDS = Sets.newHashSet("entity", "currencystr", "currency", ACCOUNT, "period", "bybalance_c", "bybalance_d", "bpbalance_c", "bpbalance_d");
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String LABEL = "labelap";
    /**
     * Panel holding the balance header controls; in trace mode it is hidden together with
     * "flextitle".
     */
    private static final String BALANCEINFO_FLEX ="flexpanelap1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AbstractGrid control = this.getControl(ENTRY_ENTITY);
        IDataModel dataModel = this.getModel();
        // One handler serves every hyperlink cell in the grid; the clicked field decides which
        // form opens.
        control.addHyperClickListener(event -> {
            // 会计凭证超链接打开
            String fieldName = event.getFieldName();
            int rowIndex = event.getRowIndex();
            // In the non-number branch this cell value is cast to String and used to derive the
            // trigger number.
            Object number = dataModel.getValue(fieldName, rowIndex);
            // Clicking the voucher number opens the voucher bill; any other hyperlink column is
            // treated as pointing to a data flow trigger.
            if (NUMBER.equals(fieldName)) {
                Object sourceSys = dataModel.getValue(SOURCE_SYS, rowIndex);
                Object sourceType = dataModel.getValue(SOURCE_TYPE, rowIndex);
                // 打开会计凭证
                showAddNewVoucher(s -> {
                    s.setCustomParam(SOURCE_SYS, sourceSys);
                    s.setCustomParam(SOURCE_TYPE, sourceType);
                    // The consumer runs after showAddNewVoucher sets its defaults, so this open
                    // type and the VIEW status below replace TEMPLATE and ADDNEW.
                    s.setCustomParam("openType", EPMDVoucherConstant.OpenType.HYPER_LINK);
                    // Copies each unique-key field of the clicked row into the parameters so that
                    // the opened voucher can find its record.
                    EPMDVoucherHelper.filterUniKeyList.forEach(i -> s.setCustomParam(i, dataModel.getValue(i, rowIndex)));
                    s.setStatus(OperationStatus.VIEW);
                    s.setCustomParam("epdm_datamodel_trace", Boolean.TRUE.toString());
                    FormOpener.buildInlineStyleCss(s, FormOpener.DefWidth, FormOpener.DefHeight);
                });
            } else {
                // 打开采集方案
                QFilter[] filters = {new QFilter("number", "=", IscxService.getTrigger((String) number))};
                // Finds the trigger whose number IscxService derives from the cell value, and
                // reads only its data flow id.
                DynamicObjectCollection query = QueryServiceHelper.query("iscx_data_flow_trigger", "data_flow_id", filters);
                // If no trigger matches, only an error notification is shown and no form opens.
                if (query.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未找到启动方案。","EPDMVoucherSearchPlugin_1", "epm-epml-formplugin", new Object[0]));
                    return;
                }
                // If several triggers match, only the first one is used.
                long dataFlowId = query.get(0).getLong("data_flow_id");
                // 打开iscx——拓扑图
                Map<String, Object> params = new HashMap<>(2);
                params.put("type", "DataMapping.ScriptMapping");
                params.put("id", dataFlowId);
                FormShowParameter formParam = new FormShowParameter();
                formParam.setFormId("iscx_topology_view");
                formParam.setCustomParams(params);
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formParam, this.getView(), this.getBizAppId());
                FormOpener.buildInlineStyleCss(formParam, FormOpener.DefWidth, FormOpener.DefHeight);
                this.getView().showForm(formParam);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Empties the grid before the service fills it, so that row indices start at 0 in step
        // with maxRow.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // 余额主键id
        Object balanceId = showParameter.getCustomParam("filter");
        EntryGrid entryEntity = this.getControl(ENTRY_ENTITY);
        // The row callback uses getAndIncrement to get the index of the row it has just created
        // (0, 1, 2, ...); once the search finishes, the value equals the number of rows.
        AtomicInteger maxRow = new AtomicInteger(0);
        // 追溯链查询
        Map<String, Object> traceFieldValue = this.datamodelTrace();
        // Only a Boolean TRUE turns grouping on; a missing or any other value means false.
        boolean isGroupBy = Boolean.TRUE.equals(showParameter.getCustomParam("isGroupBy"));
        String balanceDataByGroupSeria = (String) showParameter.getCustomParam("balanceData_group");
        // The grouped balance arrives as a serialized string; if it is missing or empty, null is
        // passed on.
        DynamicObject balanceDataByGroup = StringUtils.isNotEmpty(balanceDataByGroupSeria) ? (DynamicObject) ObjectSerialUtil.deSerializedBytes(balanceDataByGroupSeria) : null;

        new EPDMVoucherSearchService(balanceId, DEFAULT_VOUCHER_FIELDS, DEFAULT_BALANCE_FIELDS)
                .addVoucherFieldAndFieldNameConsumer(s -> {
                    Set<String> selectFields = s.keySet();
                    List<FieldEdit> fieldEdits = entryEntity.getFieldEdits();
                    // 设置会计凭证分录单据体控制显示
                    for (FieldEdit fieldEdit : fieldEdits) {
                        String fieldKey = fieldEdit.getFieldKey();
                        // Columns outside the selected set are hidden; selected columns take the
                        // service's caption when one is supplied.
                        fieldEdit.setVisible("s", selectFields.contains(fieldKey));
                        Tuple<Boolean, LocaleString> tuple = s.get(fieldKey);
                        if (tuple != null) {
                            fieldEdit.setCaption((LocaleString) tuple.item2);
                        }
                    }
                })
                .addVoucherRowAndRowFieldConsumer((s, d) -> {
                    // Appends a row and then fetches it by the counter's index; for example, the
                    // third call creates a row and fetches index 2. Only the selected fields are
                    // copied from the voucher data.
                    this.getModel().createNewEntryRow(ENTRY_ENTITY);
                    DynamicObject row = this.getModel().getEntryRowEntity(ENTRY_ENTITY, maxRow.getAndIncrement());
                    for (String selectField : s) {
                        row.set(selectField, d.get(selectField));
                    }
                })
                .addBalanceFieldAndValueConsumer((s, v) ->
                        this.getModel().setValue("bl" + s, v))
                .addBalanceFieldAndFieldNameConsumer(s -> {
                    Set<String> blSelectFields = s.keySet();
                    Container flexPanel = this.getView().getControl(BALANCEINFO_FLEX);
                    List<Control> items = flexPanel.getItems();
                    for (Control item : items) {
                        String key = item.getKey();
                        // Removes the two-character prefix to get back the service's field key,
                        // matching the "bl" prefix used by the value callback; items that are not
                        // FieldEdit are skipped.
                        String field = key.substring(2);
                        if (item instanceof FieldEdit) {
                            FieldEdit fieldEdit = (FieldEdit) item;
                            fieldEdit.setVisible("s", blSelectFields.contains(field));
                            Tuple<Boolean, LocaleString> tuple = s.get(field);
                            if(tuple != null){
                                fieldEdit.setCaption((LocaleString) tuple.item2);
                            }
                        }
                    }
                })
                .addBalanceErrorRunner(() -> this.getView().showTipNotification(ResManager.loadKDString("组织，科目，期间，币种等字段存在空值，无法查询凭证信息。","EPDMVoucherSearchPlugin_2", "epm-epml-formplugin", new Object[0])))
                .addTraceFieldValue(traceFieldValue)
                .addGroupBy(isGroupBy)
                .addBalanceDataByGroup(balanceDataByGroup)
                .doAction();
        Label label = this.getControl(LABEL);
        // Shows the number of rows created, read after doAction returns; three rows give "共3条".
        label.setText(String.format(ResManager.loadKDString("共%1$s条", "EPDMVoucherSearchPlugin_3", "epm-epml-formplugin", new Object[0]),maxRow.get()));
    }

    /**
     * Sets default values on the voucher parameter (new tab, ADDNEW status, TEMPLATE open type)
     * and lets the consumer override them. Only then does it register the close callback and show
     * the form.
     */
    private void showAddNewVoucher(Consumer<BillShowParameter> consumer) {
        BillShowParameter showParameter = new BillShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, this.getView(), this.getBizAppId());
        showParameter.setFormId("epdm_voucher");
        // new会计凭证META
        showParameter.setStatus(OperationStatus.ADDNEW);
        //凭证新增参数标记
        showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.TEMPLATE);
        consumer.accept(showParameter);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epdm_voucher"));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the trace field values passed by the caller, which may be null. In trace mode it
     * also hides the balance panel and its title so that only the vouchers show.
     */
    private Map<String, Object> datamodelTrace(){
        Map<String, Object> fieldValue = this.getFormCustomParam("epdm_datamodel_fieldvalue");
        if (TraceDataHelper.isTrace(this.getView())) {
            this.getView().setVisible(false, "flexpanelap1","flextitle");
        }
        return fieldValue;
    }
}
