/*
 * Field picker dialog that lists a data model's fields in a tree grid and returns the chosen leaf
 * fields to the parent form. afterCreateNewData fills the grid, either from the model (base
 * fields, combo-model fields, appended fields, then permission filtering) or, when there is no
 * model id, from a caller-supplied field list. afterBindData preselects rows named in chooseList.
 * From then on, grid selection changes and removals from the right-hand selected list keep the two
 * in step, matched by fullnumber. Confirming returns the leaf rows among the selection, or shows a
 * tip and stays open if none are selected.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;

public class EtlFieldSelectFormPlugin extends AbstractFormPlugin implements F7SelectedListRemoveListener, SelectRowsEventListener {
    /**
     * Key of the tree grid holding the field rows.
     */
    private static final String ENTITY = "treeentryentity";
    /**
     * Key of the right-hand list that mirrors the grid selection.
     */
    private static final String SELECTEDLIST = "rightselect";

    @Override
    public void initialize() {
        super.initialize();
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(ENTITY);
        // Registered at initialisation so that selectRowsChange fires for every grid selection
        // change.
        treeEntryGrid.addSelectRowsListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        F7SelectedList selectedList = this.getSelectedListCtrl();
        selectedList.addF7SelectedListRemoveListener(this);
        // Both remove and remove-all events on the selected list are handled by RemoveClick.
        selectedList.addF7SelectedListRemoveAllListener(this);
    }

    private F7SelectedList getSelectedListCtrl() {
        return (F7SelectedList) this.getControl(SELECTEDLIST);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object datamodelId = this.getView().getFormShowParameter().getCustomParam("resourceId");
        List<String> selectList = (List<String>) this.getView().getFormShowParameter().getCustomParam("selectList");
        // 高级过滤条件过滤掉的字段
        List<String> filterList = (List<String>) this.getView().getFormShowParameter().getCustomParam("filterList");
        List<Map<String, Object>> fieldList = (List<Map<String, Object>>) this.getView().getFormShowParameter().
            getCustomParam("fieldList");
        // With no resourceId, the grid is filled from the fieldList parameter instead, without the
        // permission filter.
        if (datamodelId != null) {
            // 首先取基础字段
            List<Map<String, Object>> list = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(D.l(datamodelId),
                    selectList, filterList);
            // 未发布的组合模型，按组合模型处理字段列表
            if (DataQueryIMUtils.isCombo(D.l(datamodelId)) && !DataQueryIMUtils.isDeploy(D.l(datamodelId))) {
                // Only unpublished combo models take this path. The same list is passed in and
                // used afterwards, so whatever getFields leaves in it carries forward.
                DataQueryIMUtils.getFields(D.l(datamodelId), list);
            }
            // 合并附加字段
            List<Map<String, Object>> appendList = (List<Map<String, Object>>) this.getView().getFormShowParameter().
                    getCustomParam("appendList");
            if (CollectionUtils.isNotEmpty(appendList)) {
                // Appended fields are merged before the permission step, so they are filtered too.
                list.addAll(appendList);
            }
            // 权限控制
            DataModelPermHelper.filterFields(IDUtils.toLong(datamodelId), list);
            // If filtering leaves nothing, no rows are created and the grid stays empty.
            if(!list.isEmpty()) {
                this.fillData(list);
            }
        } else {
            if (CollectionUtils.isNotEmpty(fieldList)) {
                this.fillData(fieldList);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<String> chooseList = (List<String>) this.getView().getFormShowParameter().getCustomParam("chooseList");
        if (CollectionUtils.isNotEmpty(chooseList)) {
            // Preselection matches rows by fullnumber against the chooseList parameter.
            this.selectRows(chooseList);
        }
        // Runs even when nothing is preselected, so the right-hand list is built from the grid's
        // current selection.
        this.updateSelectedList();
    }

    /**
     * Reselects every selected row except those whose fullnumber equals the removed value, and
     * makes the removed row the current row. For example, with rows 2, 5 and 7 selected and row 5
     * removed, this calls selectRows([2, 7], 5). A null value clears the selection.
     */
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        String removeValue = (String) f7SelectedListRemoveEvent.getParam();
        List<Integer> newSelectRows = new ArrayList<>(16);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(ENTITY);
        int currentRow = 0;
        if (removeValue != null) {
            IDataModel dataModel = this.getModel();
            for (int selectRow : treeEntryGrid.getSelectRows()) {
                String longNumber = (String) dataModel.getValue("fullnumber", selectRow);
                if (!removeValue.equals(longNumber)) {
                    newSelectRows.add(selectRow);
                } else {
                    currentRow = selectRow;
                }
            }
        }

        int[] rowArr = newSelectRows.stream().mapToInt(Integer::intValue).toArray();
        treeEntryGrid.selectRows(rowArr, currentRow);
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        this.updateSelectedList();
    }

    /**
     * Each selected row becomes an item whose value is the fullnumber and whose text is the label,
     * which is the value RemoveClick later receives.
     */
    private void updateSelectedList() {
        TreeEntryGrid fieldEntry = (TreeEntryGrid) this.getControl(ENTITY);
        int[] selectRows = fieldEntry.getSelectRows();
        IDataModel dataModel = this.getModel();
        List<ValueTextItem> selectValues = new ArrayList<>(selectRows.length);
        for (int rowIndex : selectRows) {
            String name = (String) dataModel.getValue("label", rowIndex);
            String longNumber = (String) dataModel.getValue("fullnumber", rowIndex);
            ValueTextItem item = new ValueTextItem(longNumber, name);
            selectValues.add(item);
        }
        this.getSelectedListCtrl().addItems(selectValues);
    }

    private void fillData(List<Map<String, Object>> dataList) {
        // One empty row is created per map before the helper fills them, so entry indices line up
        // with dataList positions.
        this.getModel().batchCreateNewEntryRow(ENTITY, dataList.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY);
        EtlFieldSelectFormPluginHelper.fillData(dataList, entryEntity);
        this.getView().updateView(ENTITY);
    }

    private void selectRows(List<String> chooseFieldList) {
        DynamicObjectCollection fieldEntity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTITY);
        List<Integer> selectRowList = new ArrayList<>(10);
        // Entry index i is also the grid row index, which selectRows relies on.
        for (int i = 0; i < fieldEntity.size(); i++) {
            DynamicObject field = (DynamicObject) fieldEntity.get(i);
            String fullNumber = field.getString("fullnumber");
            if (chooseFieldList.contains(fullNumber)) {
                selectRowList.add(i);
            }
        }
        if (!selectRowList.isEmpty()) {
            TreeEntryGrid grid = this.getView().getControl(ENTITY);
            int[] selectRows = new int[selectRowList.size()];
            for (int i = 0; i < selectRowList.size(); i++) {
                selectRows[i] = selectRowList.get(i);
            }
            // -1 is passed as the current-row argument, so no removed row is singled out as it is
            // in RemoveClick.
            grid.selectRows(selectRows, -1);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        DynamicObjectCollection selectedentry =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTITY);
        List<Map<String, Object>> data = new ArrayList<>(10);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        TreeEntryGrid entryentity = (TreeEntryGrid) this.getView().getControl(ENTITY);
        int[] selectRows = entryentity.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = (DynamicObject) selectedentry.get(selectRow);
            // Only leaf rows are returned, so selecting just group rows leads to the tip below.
            if (dynamicObject.getBoolean("is_leaf")) {
                Map<String, Object> field = new HashMap<>(16);
                field.put("fullnumber", dynamicObject.get("fullnumber"));
                field.put("label", dynamicObject.get("label"));
                field.put("type", dynamicObject.get("data_type"));
                field.put("is_required", dynamicObject.get("is_required"));
                // A customData parameter, when present, is copied onto every returned field.
                if(params.containsKey("customData")) {
                    field.put("customData", params.get("customData"));
                }
                data.add(field);
            }
        }
        if (data.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一个明细字段。", "EtlFieldSelectFormPlugin_1", "epm-epml-formplugin", new Object[0]));
            // Returning here leaves the dialog open so the user can adjust the selection.
            return;
        }
        // The parent receives a list of field maps, and the dialog closes only after the data has
        // been handed back.
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
