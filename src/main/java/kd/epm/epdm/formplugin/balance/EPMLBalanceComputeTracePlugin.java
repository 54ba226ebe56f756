/*
 * Fills the balance trace form for one balance record, whose ID arrives as the "id" custom
 * parameter. The record's period, entity and batch number locate its computation log, and the
 * log's submitinfo JSON supplies the computation settings. A SQL condition is built from the
 * balance's own dimension values and used to fetch the voucher rows and the balance rows of other
 * periods. The form then fills the header, the current metrics, the voucher entry and the history
 * entry, tagging each history row with the source period it matches. This runs only after new data
 * is created.
 */
package kd.epm.epdm.formplugin.balance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.dataengine.computing.funcs.map.BalanceMapFunction;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.balance.BalanceComputeHelper;
import kd.epm.epdm.business.balance.BalanceComputeLogHelper;
import kd.epm.epdm.business.balance.BalanceComputeOrgBean;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;

/**
 * 余额计算追溯
 *
 */
public class EPMLBalanceComputeTracePlugin extends AbstractBaseFormPlugin implements ClickListener {

	public void initialize() {
		super.initialize();
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initEntryData();
		
	}
	
	private void initEntryData() {
		// Each metric field plus its getBKey(e, true) variant, so one list drives the reads, the
		// header and the history columns.
		List<String> balanceSelects = new ArrayList<>(16);
		balanceSelects.addAll(BalanceMapFunction.fields_balance_metric);
		balanceSelects.addAll(BalanceMapFunction.fields_balance_metric.stream().map(e ->BalanceMapFunction.getBKey(e,true)).collect(Collectors.toList()));
		
		Long id = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("id"));
		String selectFields = String.join(",", "period", "entity", "batchno");
		// This first narrow read only serves to find the log; the balance is read again below with
		// the columns the dimensions need.
		DynamicObject balance = EPMDBalanceServiceHelper.getBalanceById(id, selectFields);
		if( null==balance ) {
			return;
		}
		String period = balance.getString("period");
		String entity = balance.getString("entity");
		String batchno = balance.getString("batchno");
		// 查询日志
		DynamicObjectCollection logs = BalanceComputeLogHelper.queryLogs(period, entity, batchno);
		if( CollectionUtils.isEmpty(logs) ) {
			return;
		}
		// Only the first log returned is used.
		DynamicObject log = logs.get(0);
		BalanceComputeOrgBean orgBean = JSONUtils.parse(log.getString("submitinfo"), BalanceComputeOrgBean.class);
		// Falls back to the helper's default dimension fields when the log stored none.
		List<String> dims = CollectionUtils.isNotEmpty(orgBean.getBalanceDims()) ? orgBean.getBalanceDims() : BalanceComputeHelper.getDimFields();
		// Maps column alias to property name for the dimension and metric properties of
		// epdm_balance; toMap throws if two such properties share an alias.
		Map<String, String> fieldMap = MetadataServiceHelper.getDataEntityType("epdm_balance").getProperties()
				.stream().filter( e ->  dims.contains(e.getAlias()) || balanceSelects.contains(e.getAlias())).collect(Collectors.toMap(e-> e.getAlias(), e-> e.getName()));
		selectFields = String.join(",", fieldMap.values().stream().collect(Collectors.toSet()));
		balance = EPMDBalanceServiceHelper.getBalanceById(id, selectFields);
		if( null==balance ) {
			return;
		}
		// 追溯维度
		StringBuilder dimWhereSql = new StringBuilder();
		for( String dim : dims ){
			String value = balance.getString(fieldMap.get(dim));
			if( dim.equals("fperiod") || dim.equals("fentity") 
					|| dim.equals("fperiodtype")){
				continue;
			}
			// A blank dimension matches both a single space and an empty string. For example, a
			// blank faccount gives " and faccount in (' ','')", while the value O'K gives " and
			// faccount='O''K'".
			if( StringUtils.isBlank(value) ){
				dimWhereSql.append(" and ").append(dim).append(" ").append("in").append(" (' ','')");
				continue;
			}
			// 转义单引号，避免拼接的条件被截断
			dimWhereSql.append(" and ").append(dim).append("=").append("'").append(value.replace("'", "''")).append("'");
		}
		
		List<Map<String, Object>> voucherRows = BalanceComputeHelper.getVoucherRows(orgBean, dimWhereSql.toString());
		List<Map<String, Object>> balanceRows = BalanceComputeHelper.getBalanceRows(orgBean, dimWhereSql.toString(), balanceSelects);
		
		this.setValue("period", period);
		this.setValue("periodsrc", orgBean.getPeriodSrc());
		this.setValue("lastyearlastclosed", orgBean.getLastYearLastClosed());
		this.setValue("preclosed", orgBean.getPreClosed());
		for( String select : balanceSelects ){
			// Current balance metrics go into row 0, looked up through the alias-to-name map.
			this.getModel().setValue(select, balance.get(fieldMap.get(select)),0);
		}
		
		if( CollectionUtils.isNotEmpty(voucherRows) ) {
			// batchCreateNewEntryRow returns the new row indexes. Reading voucherRows.get(i)
			// assumes the entry starts empty, so that the indexes run 0 to n-1 in list order.
			int[] entryentity_voucher_rows = this.getModel().batchCreateNewEntryRow("entryentity_voucher", voucherRows.size());
			for( int i : entryentity_voucher_rows ) {
				Map<String, Object> voucherRow = voucherRows.get(i);
				for (Map.Entry<String, Object> values : voucherRow.entrySet() ) {
					this.getModel().setValue(values.getKey(), values.getValue(), i);
				}
			}
		}
		if( CollectionUtils.isNotEmpty(balanceRows) ) {
			String hisKeyPre = "his_";
			// The history entry's property names, used to write only those metrics that have a
			// his_ column.
			List<String> entryentity_balance_his_fields = this.getModel().getEntryEntity("entryentity_balance_his")
															.getDynamicObjectType().getProperties().stream().map(e ->e.getName()).collect(Collectors.toList());
			int[] entryentity_balance_his_rows = this.getModel().batchCreateNewEntryRow("entryentity_balance_his", balanceRows.size());
			for( int i : entryentity_balance_his_rows ) {
				Map<String, Object> balanceRow = balanceRows.get(i);
				String periodValue = (String) balanceRow.get("fperiod");
				// A row for the traced period itself is created but gets no values.
				if( Objects.equals(period, periodValue) ){
					continue;
				}
				for( String select : balanceSelects ){
					if( entryentity_balance_his_fields.contains(hisKeyPre + select)) {
						this.getModel().setValue(hisKeyPre + select, balanceRow.get(select), i);
					}
				}
				this.getModel().setValue(hisKeyPre + "fperiod", periodValue, i);
				String type = "";
				// Checks source period first, then last year's last closed, then previous closed,
				// so a period matching several gets the first letter. Any other period gets an
				// empty type.
				if( Objects.equals(periodValue, orgBean.getPeriodSrc())){
					type = "A";
				}else if( Objects.equals(periodValue, orgBean.getLastYearLastClosed()) ){
					type = "B";
				}else if( Objects.equals(periodValue, orgBean.getPreClosed()) ){
					type = "C";
				}
				this.getModel().setValue("type", type, i);
			}
		}
	}
	
}
