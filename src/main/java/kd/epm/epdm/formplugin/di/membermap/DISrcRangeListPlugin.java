/*
 * Customises the source-range list: it hides the columns named in the "hideColumns" form parameter
 * and adds a computed "showfields" column. A replacement data provider looks up the source-field
 * names for each fetched page of rows by primary key and stores them in a shared map. The
 * row-packaging listener then reads that map to fill "showfields", and it substitutes fallback
 * text for empty model-type or model-name cells.
 */
package kd.epm.epdm.formplugin.di.membermap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;

public class DISrcRangeListPlugin extends AbstractBaseListPlugin {

	/**
	 * Maps each source-range id to its field-name text. It is replaced on every page fetch and
	 * stays null until the first fetch.
	 */
	Map<Long, String> mapSrcFieldName;

	@Override
	public void initialize() {
		super.initialize();
		String hideColumnsString = (String) this.getFormCustomParam("hideColumns");
		// A missing or empty parameter gives an empty set, so no column is hidden.
		Set<String> hideColumns = StringUtils.isNotEmpty(hideColumnsString) ? JSONUtils.parse(hideColumnsString, Set.class) : Collections.emptySet();
		// 添加列
		BillList billList = this.getBillList();
		billList.addCreateListColumnsListener(columnsArgs -> {
			List<IListColumn> list = columnsArgs.getListColumns();
			// 隐藏参数中指定的列
			for (IListColumn c : list) {
				if (hideColumns.contains(c.getListFieldKey())) {
					c.setVisible(0);
				}
			}

			list.add(BillListUtil.createDynamicTextListColumn("showfields",
					ResManager.loadKDString("来源字段", "DISrcRangeListPlugin_1", "epm-epml-formplugin", new Object[0])));
		});

		billList.addCreateListDataProviderListener(e -> e.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection data = super.getData(start, limit);
				List<Long> srcRangeIds = data.stream()
						.map(row -> (Long) row.getPkValue()).collect(Collectors.toList());
				// The map is rebuilt from just the ids of the current page.
				mapSrcFieldName = DIMemberMapHelper.get().showSrcRangeFieldName(srcRangeIds);
				return data;
			}
		}));

		billList.addPackageDataListener(e -> {
			DynamicObject rowData = e.getRowData();
			AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
			String fieldKey = column.getFieldKey();
			Long id = (Long) rowData.getPkValue();

			// A row is shown as null when it is missing from the map or when no page has been
			// fetched yet.
			String value = null != mapSrcFieldName ? mapSrcFieldName.get(id) : null;
			// The showfields column shows the looked-up field-name text.
			if ("showfields".equals(fieldKey)) {
				e.setFormatValue(value);
			}
			if ("srcmodeltype".equals(fieldKey) || "srcmodel.name".equals(fieldKey)) {
				// An empty cell falls back to the row's "model.name". If that is also empty, the
				// public preset's name is shown.
				if (StringUtils.isEmpty(rowData.getString(fieldKey))) {
					// 为空时显示模型名称，模型名称也为空则显示内置名称
					String modelName = rowData.getString("model.name");
					e.setFormatValue(StringUtils.isNotEmpty(modelName) ? modelName : DISrcrangePresetEnum.Public.getName());
				}
			}
		});
	}
}
