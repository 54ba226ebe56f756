/*
 * Drives a list of account balance rows. Columns are built from the selected scenario's balance
 * model, and rows are filtered by period, check template and organization, then read through the
 * check database service with amount cells number-formatted. A toolbar button submits a background
 * balance-generation job. Its close callback deserializes the job result, logs success or shows
 * the error, and then refreshes the list. Scenario, period, tree node and range selections all
 * come from the base class.
 */
package kd.epm.epdm.formplugin.check.record;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.model.scene.BalanceModel;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckBalanceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.formplugin.check.AbstractCheckListPlugin;
import kd.epm.epdm.formplugin.check.servicehelper.CheckRealTimeJobServiceHelper;

public class AccountBalanceListPlugin extends AbstractCheckListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the generate button is handled here; every other toolbar item is left to the base
        // class.
        if ("btn_genbalance".equals(evt.getItemKey())) {
            genBalance();
        }
    }

    @Override
    protected String getBillFormId() {
        SceneInfo checkScenario = getCheckScenario(false);
        // With no scenario selected, the bill form falls back to a fixed template form id instead
        // of the scenario's balance model route.
        if (checkScenario != null) {
            SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(checkScenario.getPkId());
            return sceneRouteBean.getBalanceModelRouteBean().getFormNum();
        }

        return "epml_blancemodeltmpl";
    }

    // 生成余额表
    private void genBalance() {
        // Both checks must pass or no job is created.
        if (!checkSelectParam(true) || !checkStatus()) {
            return;
        }

        // The action id handed to the job service must match the one tested in closedCallBack, or
        // the result will never be processed.
        CheckParam checkParam = new CheckParam();
        checkParam.setCheckScenario(getScenario());
        checkParam.setPeriod(getPeriod());
        checkParam.setCheckTmplList(getCheckTmpls(false));
        // Generation always uses every detail organization under the selected node, while the list
        // filter uses the current range from getRangeEnum().
        checkParam.setMyOrgList(getOrgList(getSelectedNode(), RangeEnum.ALL_DETAIL));
        checkParam.setTip(getTmplStatusDisableTip());

        // 创建后台作业并提交
        CheckRealTimeJobServiceHelper.createBalanceTask(this, checkParam, "balance_task_closeback");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The custom filter and the sort order come from the overrides below, so the list is
        // always ordered by the group key field.
        e.addCustomQFilter(getBillFilter());
        e.setOrderBy(getBillOrderBy());
    }

    @Override
    protected String getBillOrderBy() {
        return BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField();
    }

    @Override
    protected QFilter getBillFilter() {
        // Templates are fetched before validation because an empty template list also means the
        // list should show nothing.
        List<Pair<Long, String>> checkTmpls = getCheckTmpls(true);

        if (!checkSelectParam(false) || checkTmpls.isEmpty()) {
            // The filter 1 = 0 matches no rows, so invalid parameters yield an empty list rather
            // than an unfiltered one.
            return new QFilter("1", "=", 0);
        }

        List<Pair<Long, String>> orgList = getOrgList(getSelectedNode(), getRangeEnum());
        // Organizations are matched by the p2 string of each pair, while templates below are
        // matched by their p1 ids.
        Set<String> orgNums = orgList.stream().map(o -> o.p2).collect(Collectors.toSet());

        QFilter qFilter = new QFilter(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField(), "=", getPeriod().p2);
        qFilter.and("checktmpl", "in", checkTmpls.stream().map(p -> p.p1).collect(Collectors.toSet()));
        // The result is period AND template AND (VOUCHER_FIELD_FENTITY in orgs OR
        // VOUCHER_FIELD_FLCP in orgs), so a row appears when either of the two organization fields
        // falls in the selection.
        qFilter.and(new QFilter(BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField(), "in", orgNums)
                .or(BaseDataFieldEnum.VOUCHER_FIELD_FLCP.getField(), "in", orgNums));
        return qFilter;
    }

    @Override
    protected List<String> getExportFields() {
        List<String> fields = getCreateColumnParam().getColumns().values().stream().map(Column::getFieldKey).collect(Collectors.toList());
        // Export fields use the same first and last column lists as beforeCreateListColumns, so
        // exported order follows the on-screen order.
        CheckCreateColumnHelper.dealFieldsOrder(fields, CheckCreateColumnHelper.BALANCE_FIRST_COLUMNS, CheckCreateColumnHelper.BALANCE_LAST_COLUMNS);
        return fields;
    }

    @Override
    protected ReportType getReportType() {
        return ReportType.balanceReport;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        //处理多语言
        CheckCreateColumnHelper.dealColumnMutLangue(args);
        // 处理列排序
        CheckCreateColumnHelper.dealColumnOrder(args.getListColumns(), CheckCreateColumnHelper.BALANCE_FIRST_COLUMNS, CheckCreateColumnHelper.BALANCE_LAST_COLUMNS);
    }

    @Override
    protected CheckCreateColumnParam initCreateColumnParam() {
        CheckCreateColumnParam checkCreateColumnParam = new CheckCreateColumnParam();
        // The group key column and the check template column are always present; without a
        // scenario they are the only columns.
        checkCreateColumnParam.addColumn(Column.newMainColumn(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(),
                BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getContent().getLocaleString()));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataBillistColumn("checktmpl",
                new LocaleString(ResManager.loadKDString("对账方案", "AccountBalanceListPlugin_1", "epm-epml-formplugin", new Object[0]))));
        if (null != getScenario()) {
            BalanceModel balanceModel = CheckSceneServiceHelper.loadSceneInfo(getScenario().p1).getBalanceModel();
            //维度字段
            balanceModel.getDimFieldMap().forEach((k, v) -> {
                // The check template was already added above, so adding it again from the model is
                // skipped.
                if ("checktmpl".equals(v.getField())) {
                    return;
                }
                // BALANCE_FIELD_DIFFETC is shown as a base-data column, and every other dimension
                // is shown as a plain column.
                if (BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField().equals(v.getField())) {
                    checkCreateColumnParam.addColumn(Column.newMainBaseDataBillistColumn(v.getField(), v.getContent()));
                } else {
                    checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()));
                }
            });

            // 现金类方案只显示 _s 字段，其余方案只显示非 _s 字段
            boolean isCash = getCheckTmplType() == CheckTmplTypeEnum.cash;
            // Each of the six amount groups keeps only its _s field for cash templates and only
            // its non-_s fields otherwise. For example, with isCash true,
            // METRIC_FIELD_FBPBALANCE_S gives true == true and is added, while a non-_s
            // begin-period field gives true == false and is skipped. Fields in none of the six
            // sets are never added. The group key sets the column grouping.
            balanceModel.getMergicFieldMap().forEach((k, v) -> {
                if (CheckBalanceHelper.beginPeriodFields.contains(v.getField())) {
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FBPBALANCE_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("sbpg"));
                    }
                } else if (CheckBalanceHelper.currentPeriodFields.contains(v.getField())) {
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FCURPERIOD_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("scpg"));
                    }
                } else if (CheckBalanceHelper.endPeriodFields.contains(v.getField())) {
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FENDINGBALANCE_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("sepg"));
                    }
                } else if (CheckBalanceHelper.beginPeriodBaseFields.contains(v.getField())) {
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FBCBPBALANCE_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("tbpg"));
                    }
                } else if (CheckBalanceHelper.currentPeriodBaseFields.contains(v.getField())) {
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FBCCURPERIOD_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("tcpg"));
                    }
                } else if (CheckBalanceHelper.endPeriodBaseFields.contains(v.getField())) {
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FBCENDINGBALANCE_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("tepg"));
                    }
                }
            });

            //it字段
            balanceModel.getItFieldMap().forEach((k, v) -> {
                // Only IT fields listed in balanceReportITKeys become columns.
                if (CheckCreateColumnHelper.balanceReportITKeys.contains(v.getField())) {
                    checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()));
                }
            });
        }

        return checkCreateColumnParam;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("balance_task_closeback".equals(e.getActionId())) {
            Map<String, String> customParams = (Map<String, String>) e.getReturnData();
            // Closing without return data ends handling silently, as does a missing taskinfo or
            // data node.
            if (customParams == null) {
                return;
            }
            // OrderedField makes the parsed JSON keep its keys in source order.
            JSONObject taskInfo = JSONObject.parseObject(customParams.get("taskinfo"), Feature.OrderedField);
            if (taskInfo == null) {
                return;
            }
            JSONObject data = taskInfo.getJSONObject("data");
            if (data == null) {
                return;
            }
            // The checkResult value is a serialized CheckResult, and it is not null-checked before
            // isSuccess is called.
            CheckResult result = (CheckResult) ObjectSerialUtil.deSerializedBytes(data.getString("checkResult"));
            if (result.isSuccess()) {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(),
                        new OperationTypeInfo("epml_bancheck",
                                new MultiLangEnumBridge("余额计算", "AccountBalanceListPlugin_2", "epm-epml-formplugin")),
                        new MultiLangEnumBridge("%s 余额计算执行成功。", "AccountBalanceListPlugin_3", "epm-epml-formplugin", new Object[]{getOperationParam()}));
                this.getView().showSuccessNotification(ResManager.loadKDString("余额计算执行成功。",
                        "AccountBalanceListPlugin_4", "epm-epml-formplugin", new Object[0]));
            } else {
                this.getView().showMessage(result.getMessageText());
            }

            // The list is refreshed after both success and failure, so any rows written by the job
            // become visible.
            refreshBillList(false);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        // Only column cells are reformatted; other package-data sources keep their default values.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if (CheckBalanceHelper.balanceAmountFields.contains(key)) {
                BigDecimal bigDecimal = e.getRowData().getBigDecimal(key);
                // The pattern groups thousands and keeps up to 15 fraction digits without trailing
                // zeros. For example, 1234567.50 becomes "1,234,567.5" and 0 becomes "0".
                DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
                e.setFormatValue(decimalFormat.format(bigDecimal));
            }
        }
    }

    @Override
    protected DataSet queryHeadData(Set<String> selectFields, QFilter[] filters, String orderBys) {
        // Reads the BALANCE model of the selected scenario id, so getScenario() must be non-null
        // when the list queries.
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(getScenario().p1, CheckMainModelTypeEnum.BALANCE);
        queryParam.setSelectFieldKeys(selectFields);
        queryParam.setOrderBy(orderBys);
        // The framework supplies the filters as an array, but the query parameter needs them as a
        // list.
        queryParam.setFilters(Arrays.stream(filters).collect(Collectors.toList()));
        return CheckDBServiceHelper.queryDataSet(queryParam);
    }

}
