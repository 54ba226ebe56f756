/*
 * Edits a grid that pairs accounting dimensions with values for one voucher line and returns them
 * to the opener. The opener passes dimselected, userConfigFields, one value per dimension, and
 * row. afterCreateNewData builds the rows, and propertyChanged and afterBindData fill each row's
 * model name from the dimension's reference. Clicking a value cell opens a reference F7; the page
 * cache key selectRow remembers the row until closedCallBack writes the chosen number. The OK
 * click returns voucher property names mapped to values, plus an accounting summary and the row.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.util.LongUtil;
import kd.epm.epdm.common.util.MetadataUtil;

public class EPMDAccountingConfigPlugin extends AbstractBasePlugIn {
    private static final String BTN_OK = "btnok";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ACCOUNTING = "accounting";
    private static final String VALUE = "value";
    private static final String MODEL_NMAE = "datamodel";

    /**
     * Page cache key that holds the grid row index while a value F7 is open; it also blocks a
     * second F7 for the same row.
     */
    private static final String SELECT_ROW = "selectRow";
    private static final String VALUE_F7_BACK = "value_f7_back";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        BasedataEdit control = this.getControl(ACCOUNTING);
        IDataModel dataModel = this.getModel();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> userConfigList = (List<String>)formShowParameter.getCustomParam("userConfigFields");
        // Prefixes each user-configured field with "f" to match the preset field column, so "dim2"
        // becomes "fdim2" for the exclusion filter.
        List<String> dimList = userConfigList.stream().map(field -> "f"+field).collect(Collectors.toList());
        control.addBeforeF7SelectListener((evt) -> {
            DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRY_ENTITY);
            // Gathers the accounting dimensions already used on any grid row, so the F7 cannot
            // offer the same dimension twice.
            List<Object> idSelected = entryEntity.stream().map(dy->dy.getDynamicObject(ACCOUNTING)).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // 科目已分配的排除
            evt.addCustomQFilter(new QFilter("id", "not in", idSelected));
            // Restricts candidates to the voucher data model's Line-type preset fields whose field
            // name starts with "fdim".
            evt.addCustomQFilter(new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId()));
            evt.addCustomQFilter(new QFilter("type", "=", DataModelPresetFieldTypeEnum.Line.name()));
            evt.addCustomQFilter(new QFilter("field", "like", "fdim%"));
            // 排除用户自定义配置的维度字段
            if (!dimList.isEmpty()) {
                // A "not in" filter is only added when there is something to exclude.
                evt.addCustomQFilter(new QFilter("field", "not in", dimList));
            }
        });

        // 单据体，点击值事件
        EntryGrid entry = this.getControl("entryentity");
        entry.addCellClickListener(new CellClickListener() {

            @Override
            public void cellClick(final CellClickEvent cellClickEvent) {
                int row = cellClickEvent.getRow();
                IFormView view = ((EntryGrid)cellClickEvent.getSource()).getView();
                // 单据状态判断
                if (OperationStatus.VIEW == view.getFormShowParameter().getStatus()) {
                    return;
                }
                IPageCache pageCache = view.getPageCache();

                // cache中的信息已经代表选中F7,不再选择
                if (String.valueOf(row).equals(pageCache.get(SELECT_ROW))) {
                    return;
                }

                // 判断列
                String field = cellClickEvent.getFieldKey();
                // Only clicks in the value column open an F7; clicks in other columns are ignored.
                if (VALUE.equals(field)) {
                    // 判断对应行核算维度是否在预设模型中有定义(若定义则弹出对应表的F7)
                    Object value = dataModel.getValue(ACCOUNTING, row);
                    if (value instanceof DynamicObject) {
                        // The row stays cached only while a value F7 is open. Rows without a
                        // dimension leave the cache untouched.
                        pageCache.put(SELECT_ROW, String.valueOf(row));
                        // showValueF7 clears the cached row itself when no reference F7 is
                        // available for the dimension.
                        showValueF7((DynamicObject)value);
                    }
                }

            }

            @Override
            public void cellDoubleClick(final CellClickEvent cellClickEvent) {
            }
        });
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // dimselected is a comma-separated list. For "dim1,dim2,dim3" with userConfigFields
        // ["dim2"], two rows are built: dim1 at index 0 and dim3 at index 1.
        String uds = (String)formShowParameter.getCustomParam("dimselected");
        List<String> userConfigList = (List<String>)formShowParameter.getCustomParam("userConfigFields");
        if (StringUtils.isNotEmpty(uds)) {
            String[] split = uds.split(",");
            // Existing rows are deleted first, so the loop index i matches the index of each newly
            // created row.
            getModel().deleteEntryData(ENTRY_ENTITY);
            // Looks up each dimension's preset config id in the voucher data model; it is keyed by
            // the same strings as split.
            Map<String, Object> dimIds = DataModelPresetHelper.queryDimConfigIdMap(split, DataModelPresetEnum.T_EPM_VOUCHER);
            List<String> dimList = Arrays.stream(split).filter(f->!userConfigList.contains(f)).collect(Collectors.toList());
            for (int i = 0; i < dimList.size(); i++) {
                getModel().createNewEntryRow(ENTRY_ENTITY);
                String dim = dimList.get(i);
                // id is null when the dimension has no preset entry in the map.
                Object id = dimIds.get(dim);
                getModel().setValue(ACCOUNTING, id, i);
                // Each row's value is read from the custom parameter named after the dimension
                // itself.
                getModel().setValue(VALUE, formShowParameter.getCustomParam(dim), i);
            }
            this.getView().updateView(ENTRY_ENTITY);
        }

    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // Maps upper-cased voucher field aliases to property names; that is why every alias below
        // is upper-cased with Locale.ROOT before lookup.
        Map<String, String> map = MetadataUtil.getAliasToPropertyName("epdm_voucher");
        // 如果是von和用户自定义维度,则跳过拼接
        Collection<EPDMDataModelPreset> dataModelPresets = DataModelPresetHelper.getDataModelPresetsLineDim();
        // Field names of the preset line dimensions; rows with no accounting or whose field is not
        // among them are left out of the result.
        Set<String> dimFieldSet = dataModelPresets.stream().map(EPDMDataModelPreset::getField).collect(Collectors.toSet());
        DynamicObjectCollection config = getModel().getEntryEntity(ENTRY_ENTITY);
        StringJoiner selectedJoin = new StringJoiner(",");
        StringJoiner accountingJoiner = new StringJoiner(",");
         // For each kept row, appends "content:value" to the summary and maps the property name to
         // the value. For example, Dept/fdim1/D01 and Project/fdim2/P9 give the summary
         // "Dept:D01,Project:P9". An unknown alias gets the key "", and on duplicate keys the
         // first value is kept.
         Map<String, Object> collect = config.stream().filter(dy -> dy.getDynamicObject(ACCOUNTING) != null)
            .filter(dy -> dimFieldSet.contains(dy.getDynamicObject(ACCOUNTING).getString("field")))
            .peek(dy -> {
                String alias = dy.getDynamicObject(ACCOUNTING).getString("field");
                String dim = map.get(alias.toUpperCase(Locale.ROOT));
                selectedJoin.add(dim);
            })
            .peek(dy -> accountingJoiner.add(dy.getDynamicObject(ACCOUNTING).getString("content") + ":" + dy.getString(VALUE)))
             .collect(Collectors.toMap(dy -> map.getOrDefault(dy.getDynamicObject(ACCOUNTING).getString("field").toUpperCase(Locale.ROOT), ""),
                 dy -> dy.getString(VALUE), (v1, v2) -> v1));
        // The summary is added under the key "accounting" after the map is built.
        collect.put(ACCOUNTING, accountingJoiner.toString());
        IFormView view = this.getView();
        // Sends back the row custom parameter unchanged, so the opener knows which line the values
        // belong to.
        collect.put("row", getView().getFormShowParameter().getCustomParam("row"));
        view.returnDataToParent(collect);
        view.close();
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (ACCOUNTING.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Every changed row is handled.
            for (ChangeData changeData : changeSet) {
                Object newValue = changeData.getNewValue();
                // Refreshes the model name for the new dimension and then clears the value, since
                // the old value belonged to the previous dimension's reference.
                changeDataModelName(newValue, changeData.getRowIndex());
                // 清空对应核算维度
                getModel().setValue(VALUE, null, changeData.getRowIndex());
            }
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // 根据核算维度给模型赋值
        DynamicObjectCollection config = getModel().getEntryEntity(ENTRY_ENTITY);
        // Recomputes the model name for every row from its accounting dimension; rows without one
        // have their model name cleared.
        for (int i = 0; i < config.size(); i++) {
            DynamicObject rowData = config.get(i);
            DynamicObject dynamicObject = rowData.getDynamicObject(ACCOUNTING);
            changeDataModelName(dynamicObject, i);
        }

        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (VALUE_F7_BACK.equals(event.getActionId())) {
            Object returnData = event.getReturnData();
            String selectRow;
            // A value is written only when the F7 returned a row collection and a row index is
            // cached. The first selected row's number goes into that row.
            if (returnData instanceof ListSelectedRowCollection && (selectRow = getPageCache().get(SELECT_ROW)) != null) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)returnData;
                ListSelectedRow selectedRow = listSelectedRows.get(0);
                String number = selectedRow.getNumber();
                getModel().setValue(VALUE, number, Integer.parseInt(selectRow));
            }
            // The cache is cleared on every return from the value F7, even with no selection, so
            // the same row can open an F7 again.
            getPageCache().remove(SELECT_ROW);
        }
    }

    /**
     * 赋值模型名称
     * @param newValue -
     * @param rowIndex -
     */
    private void changeDataModelName(Object newValue, int rowIndex) {
        // Entityobject references show the display name of the entity named by ref. Other known
        // ref types look up the name of the base data record with id ref in the enum's entity. An
        // unknown type, or no matching record, leaves the model name unchanged, and a non-object
        // value clears it.
        if (newValue instanceof DynamicObject) {
            DynamicObject newValueDy = (DynamicObject)newValue;
            String type = newValueDy.getString("reftype");
            String ref = newValueDy.getString("ref");
            if (DataModelRefTypeEnum.Entityobject.name().equals(type)) {
                // 实体类型，取实体名称
                LocaleString displayName = getDataEntityType(ref).getDisplayName();
                getModel().setValue(MODEL_NMAE, displayName.getLocaleValue(), rowIndex);
            } else {
                DataModelRefTypeEnum dataModelRefTypeEnum;
                if (null != (dataModelRefTypeEnum = DataModelRefTypeEnum.getEnumByName(type))) {
                    String entity = dataModelRefTypeEnum.getEntity();
                    // Assumes the enum's entity is base data, since its name property and primary
                    // key name drive the query below.
                    BasedataEntityType dataEntityType = (BasedataEntityType)getDataEntityType(entity);
                    String nameProperty = dataEntityType.getNameProperty();
                    String idProperty = dataEntityType.getPrimaryKey().getName();
                    DynamicObjectCollection query = QueryServiceHelper.query(entity, nameProperty,
                        new QFilter[] {new QFilter(idProperty, "=", LongUtil.toLong(ref))});
                    if (!query.isEmpty()) {
                        DynamicObject dynamicObject = query.get(0);
                        String name = dynamicObject.getString(nameProperty);
                        getModel().setValue(MODEL_NMAE, name, rowIndex);
                    }
                }
            }
        } else {
            getModel().setValue(MODEL_NMAE, null, rowIndex);
        }
    }

    private MainEntityType getDataEntityType(String number) {
        try {
            return MetadataServiceHelper.getDataEntityType(number);
        } catch (Exception e) {
            // Any metadata lookup failure is rethrown as a business exception that carries the
            // same message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 展示业务引用的F7
     *
     * @param dynamicObject -
     */
    private void showValueF7(DynamicObject dynamicObject) {
        // The helper returns null when the dimension has no reference F7; in that case the cached
        // row is dropped so later clicks are not blocked.
        ListShowParameter showParameter = DataModelPresetHelper.showRefValueF7(getView(), dynamicObject, para -> {});
        if (null != showParameter) {
            showParameter.setCloseCallBack(new CloseCallBack(this, VALUE_F7_BACK));
            getView().showForm(showParameter);
        } else {
            getPageCache().remove(SELECT_ROW);
        }
    }

}
