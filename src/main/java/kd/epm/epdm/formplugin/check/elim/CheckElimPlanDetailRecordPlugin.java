/*
 * Shows the detail page of elimination plan records, building on CheckElimPlanRecordPlugin. On
 * creation it copies the scenario, org plan, period, entity and serialized template sets from
 * custom parameters into the model, then refreshes once. The columns are a fixed set of main
 * columns plus the balance-model dimension fields of the selected scenario. Detail rows come from
 * the ELIMINATE business model and are grouped by their main record id. Debit and credit cells are
 * formatted, and zero values are shown blank.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDDLServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.common.check.util.CheckCommonUtil;

public class CheckElimPlanDetailRecordPlugin extends CheckElimPlanRecordPlugin {
    /**
     * Thousands grouping with up to 15 decimals and no trailing zeros, e.g. 1234567.50 formats as
     * "1,234,567.5"; DecimalFormat is not thread-safe, so use is synchronized in packageData.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A zero id is treated as absent by the checks below.
        Long scenarioId = IDUtils.toLong2(getFormCustomParam("scenarioId"));
        Long orgStructPlan = IDUtils.toLong2(getFormCustomParam("orgStructPlan"));
        Long periodId = IDUtils.toLong2(getFormCustomParam("periodId"));
        Long entityId = IDUtils.toLong2(getFormCustomParam("entityActiveId"));

        // The entity tree node is selected only when an entity id was passed.
        if (!entityId.equals(0L)) {
            setSelectNode(entityId.toString());
        }

        if (!scenarioId.equals(0L)) {
            getModel().setValue("checkscenario", scenarioId);
            // A scenario passed in by the caller is fixed, so the user cannot switch it on this
            // page.
            this.getView().setEnable(false, "checkscenario");
        }
        // The period and plan are set even when zero, unlike the scenario and entity.
        getModel().setValue("period", periodId);
        getModel().setValue("orgstructplan", orgStructPlan);

        String checkTmplString = (String) getFormCustomParam("checkTmpls");
        if (checkTmplString != null) {
            // The parameters carry serialized Set<Long> strings; they are deserialized and written
            // as arrays into the multi-value fields.
            Set<Long> checkTmpls = (Set<Long>) ObjectSerialUtil.deSerializedBytes(checkTmplString);
            getModel().setValue("checktmpls", checkTmpls.toArray());
        }

        String elimtmplsString = (String) getFormCustomParam("elimtmpls");
        if (elimtmplsString != null) {
            Set<Long> elimtmpls = (Set<Long>) ObjectSerialUtil.deSerializedBytes(elimtmplsString);
            getModel().setValue("elimtmpls", elimtmpls.toArray());
        }

        // The refresh runs only after every field is set, so the first query sees the full
        // context.
        doRefresh(false);
    }

    @Override
    protected Map<Long, List<Row>> queryDetailData(Set<Long> pkSet, List<QFilter> detailColumnQFilter, Set<String> detailSelectProperties) {
        Pair<Long, String> scenario = getScenario();
        if (scenario != null) {
            // "mainrecord" is added to the caller's select set because the grouping below needs
            // it.
            detailSelectProperties.add("mainrecord");
            CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(scenario.p1, CheckMainModelTypeEnum.ELIMINATE);
            queryParam.setSelectFieldKeys(detailSelectProperties);
            List<QFilter> filterList = new ArrayList<>();
            // Only details of the given main records are read, further narrowed by the column
            // filters.
            filterList.add(new QFilter("mainrecord", "in", pkSet));
            filterList.addAll(detailColumnQFilter);
            queryParam.setFilters(filterList);
            // The id order plus LinkedHashMap keeps groups in first-appearance order, e.g. rows id
            // 1 (main 7), 2 (main 3), 3 (main 7) give {7: [1, 3], 3: [2]}.
            queryParam.setOrderBy("id asc");
            return CheckDBServiceHelper.query(queryParam).stream().collect(Collectors.groupingBy(d -> d.getLong("mainrecord"), LinkedHashMap::new, Collectors.toList()));
        }
        // Without a scenario, no query is made and no details are shown.
        return Collections.emptyMap();
    }

    @Override
    protected List<String> getExportFields() {
        // A TreeSet sorts and de-duplicates field names; dealFieldsOrder then moves FIRST_COLUMNS
        // and LAST_COLUMNS into place.
        Set<String> fields = new TreeSet<>(Arrays.asList("number","belongorg","orgstructplan.name","elimtmpl.name","pushstatus","elttask.name"));
        getCreateColumnParam().getColumns().values().forEach(column -> {
            if (column.isDetail()) {
                // Detail columns are exported under their entry-form name, not the raw field key.
                fields.add(CheckDDLServiceHelper.convertEntryFormName(column.getFieldKey()));
            } else {
                fields.add(column.getFieldKey());
            }
        });

        List<String> result= new ArrayList<>( fields);
        CheckCreateColumnHelper.dealFieldsOrder(result,FIRST_COLUMNS,LAST_COLUMNS);
        return result;
    }

    @Override
    protected ReportType getReportType() {
        return ReportType.elimDetailReport;
    }

    @Override
    public boolean isDetailPage() {
        return true;
    }

    @Override
    public CheckCreateColumnParam initCreateColumnParam() {
        CheckCreateColumnParam checkCreateColumnParam = new CheckCreateColumnParam();
        checkCreateColumnParam.addColumn(Column.newMainBaseDataBillistColumn("checktmpl", new LocaleString(ResManager.loadKDString("对账方案", "CheckElimPlanDetailRecordPlugin_7", "epm-epml-formplugin",new Object[0]))).setEntityName("epml_checktmpl"));

        checkCreateColumnParam.addColumn(Column.newMainColumn(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(), BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getContent().getLocaleString()));
        checkCreateColumnParam.addColumn(Column.newMainColumn("belongorg", new LocaleString(ResManager.loadKDString("所属组织", "CheckElimPlanDetailRecordPlugin_1", "epm-epml-formplugin",new Object[0]))).setRelationFieldKey(BaseDataFieldEnum.BALANCE_FIELD_FENTITY.getField()));
        checkCreateColumnParam.addColumn(Column.newMainColumn(BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getField(), BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getContent().getLocaleString()));
        // Columns that depend on the scenario are added only when one is selected, so the page
        // without a scenario shows fixed columns only.
        if (getScenario() != null) {
            checkCreateColumnParam.addColumn(Column.newMainColumn("process", new LocaleString(ResManager.loadKDString("推送过程", "CheckElimPlanDetailRecordPlugin_2", "epm-epml-formplugin",new Object[0]))));
            CheckSceneServiceHelper.loadSceneInfo(getScenario().p1).getBalanceModel().getDimFieldMap().values().forEach(field->{
                if(field!=null){
                    // The check template dimension is skipped because "checktmpl" is already the
                    // first main column.
                    if(BaseDataFieldEnum.BALANCE_FIELD_CHECKTMPL.getField().equals(field.getField())){
                        return;
                    }
                    // DIFFETC becomes a base-data entry column; all other dimensions become plain
                    // entry columns.
                    if (BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField().equals(field.getField())){
                        checkCreateColumnParam.addColumn(Column.newEntryBaseDataColumn(field.getField(), new LocaleString(field.getContent().getLocaleValue())));
                    }else {
                        checkCreateColumnParam.addColumn(Column.newEntryColumn(field.getField(), new LocaleString(field.getContent().getLocaleValue())));
                    }
                }
            });
        }

        // Debit and credit follow the dimension columns, and creator and create time come last.
        checkCreateColumnParam.addColumn(Column.newEntryColumn("debit", new LocaleString(ResManager.loadKDString("借方", "CheckElimPlanDetailRecordPlugin_3", "epm-epml-formplugin",new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newEntryColumn("credit", new LocaleString(ResManager.loadKDString("贷方", "CheckElimPlanDetailRecordPlugin_4", "epm-epml-formplugin",new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataBillistColumn("creator", new LocaleString(ResManager.loadKDString("创建人", "CheckElimPlanDetailRecordPlugin_5", "epm-epml-formplugin",new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn("createtime", new LocaleString(ResManager.loadKDString("创建时间", "CheckElimPlanDetailRecordPlugin_6", "epm-epml-formplugin",new Object[0]))));

        return checkCreateColumnParam;
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only column cells are formatted; other package events pass through unchanged.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            // The column keys carry a "d_" prefix, while the value is read from the row under
            // "detail." plus that key.
            if ("d_debit".equals(key) || "d_credit".equals(key)) {
                BigDecimal decimal = e.getRowData().getBigDecimal("detail."+key);
                // Zero amounts are shown as empty cells rather than "0".
                if (CheckCommonUtil.isZeroBigDecimal(decimal)) {
                    e.setFormatValue(null);
                } else {
                    synchronized (decimalFormat) {
                        e.setFormatValue(decimalFormat.format(decimal));
                    }
                }
            }
        }
    }
}
