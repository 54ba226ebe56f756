/*
 * A dialog plugin lists one entry row per dimension passed in by the caller, lets the user choose
 * a member for each row, and sends the choices back to the parent view. The caller's input is read
 * from the "f7_parameter" custom parameter, and the scene is reloaded through
 * CheckSceneServiceHelper in each handler that needs it. Each row keeps its choice in three fields
 * that setRowData writes together: a serialized DimParamter in "rowdata", the reference number in
 * "member" and display text in "showname". A member can change directly on the "member" field, or
 * through a nested reference picker whose result arrives in closedCallBack; "btnok" gathers the
 * filled rows.
 */
package kd.epm.epdm.formplugin.check.f7;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.f7.DimParamter;
import kd.epm.epdm.business.check.model.f7.MultiDimF7Result;
import kd.epm.epdm.business.check.model.f7.MutiDimF7Parameter;
import kd.epm.epdm.business.check.model.f7.RefFieldF7Parameter;
import kd.epm.epdm.business.check.model.f7.RefFieldF7Result;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.util.CheckF7Util;

public class CheckMutiDimF7Plugin extends AbstractListPlugin {

    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("member", "btnok");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        MutiDimF7Parameter f7Parameter = getMutiScopeF7Parameter();
        // With no parameter or an empty dimension list, only a warning is shown and no rows are
        // created.
        if (f7Parameter == null || f7Parameter.getShowDimScope().isEmpty()) {
            getView().showTipNotification(ResManager
                .loadKDString("请传入要加载的维度信息。", "CheckMutiDimF7Plugin_1", "epm-epml-formplugin", new Object[0]));
            return;
        }
        buildDimScope(f7Parameter);

    }

    private void buildDimScope(MutiDimF7Parameter dimScope) {

        // Rows are created up front, one per requested dimension. Dimensions missing from the
        // scene are skipped without advancing rowCount, so unused rows stay blank at the end. For
        // example, with three dimensions where the second is unknown, rows 0 and 1 are filled and
        // row 2 stays empty.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, dimScope.getShowDimScope().size());
        int rowCount = 0;

        // The scene id comes from the custom parameter again rather than from dimScope; both are
        // deserialized from the same value.
        SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(getMutiScopeF7Parameter().getSceneId());
        DimParamter rowDataScope = null;
        for (String dimNum : dimScope.getShowDimScope()) {
            Field field = (Field)sceneInfo.getBalanceModel().getDimFieldMap().get(dimNum);
            if (field == null)
                continue;

            this.getModel().setValue("dimnum", dimNum, rowCount);
            this.getModel().setValue("dimname", field.getContent(), rowCount);

            // A selection that the caller already made for this dimension is restored into the
            // row.
            rowDataScope = dimScope.getDimMemSelectRangeMap().getDimParamter(dimNum);
            if (rowDataScope != null)
                setRowData(rowDataScope, rowCount);
            rowCount++;
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key;
        int row;
        key = e.getProperty().getName();
        // Only the first entry of the change set is read, so the row index comes from that single
        // change.
        Object newvalue = e.getChangeSet()[0].getNewValue();
        row = e.getChangeSet()[0].getRowIndex();

        if ("member".equals(key)) {

            SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(getMutiScopeF7Parameter().getSceneId());

            // The field is looked up through getField on the row's dimension number, while the
            // other handlers use getDimFieldMap.
            Field field = (Field)sceneInfo.getBalanceModel()
                .getField(String.valueOf(getModel().getValue("dimnum", row)));
            if (field == null) {
                getView().showTipNotification(ResManager.loadKDString("字段丢失，请检查情景是否发生变动。", "CheckMutiDimF7Plugin_5",
                    "epm-epml-formplugin", new Object[0]));
                return;
            }

            // A null or blank value clears all three row fields.
            if ((newvalue == null) || StringUtils.isEmpty(newvalue.toString().trim())) {
                setRowData(null, row);

            } else {
                // The display name is resolved from the scene's primary key, its org structure
                // plan, the field and the entered number.
                DimParamter dimParamter =
                    new DimParamter(String.valueOf(newvalue), CheckF7Util.qryRefShowName(Long.valueOf(sceneInfo.getPkId()),
                        Long.valueOf(sceneInfo.getOrgStructPlan()), field, String.valueOf(newvalue)));

                setRowData(dimParamter, row);
            }

        }

    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                this.btnokClick();
                break;
            case "member":
                this.memScopeClick();
                break;
        }

    }

    private void memScopeClick() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // The first selected grid row is used, so a row must be selected before the picker opens.
        int selectRowIndex = entryGrid.getSelectRows()[0];
        String dimNum = (String)getModel().getValue("dimnum", selectRowIndex);
        SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(getMutiScopeF7Parameter().getSceneId());
        Field field = (Field)sceneInfo.getBalanceModel().getDimFieldMap().get(dimNum);
        // The picker is titled with the field's localized name. It is opened as single-select, and
        // the callback id "member" routes its result to closedCallBack.
        RefFieldF7Parameter refFieldF7Parameter = new RefFieldF7Parameter(getMutiScopeF7Parameter().getSceneId(),
            field.getContent().getLocaleValue(), field, null, null);
        CheckF7Util.openRefFieldF7(getView(), refFieldF7Parameter, false, new CloseCallBack(this, "member"));

    }

    private void btnokClick() {
        MultiDimF7Result multiScopeF7Result = new MultiDimF7Result();

        DynamicObjectCollection entryentity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);

        // Rows with an empty member are left out of the result. Row data is read at seq - 1
        // because seq is 1-based, so seq 1 maps to row 0.
        for (DynamicObject dynamicObject : entryentity) {
            if (StringUtils.isEmpty(dynamicObject.getString("member")))
                continue;
            multiScopeF7Result.addSelectRangeScope(dynamicObject.getString("dimnum"),
                (DimParamter)this.getRowData(dynamicObject.getInt("seq") - 1));
        }

        // The result is handed to the parent before the dialog closes.
        getView().returnDataToParent(multiScopeF7Result);
        getView().close();

    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String key = e.getActionId();
        if (key.startsWith("member")) {

            EntryGrid entryGrid = this.getControl("entryentity");
            int selectRowIndex = entryGrid.getSelectRows()[0];

            SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(getMutiScopeF7Parameter().getSceneId());
            String dimNum = (String)getModel().getValue("dimnum", selectRowIndex);
            Field field = (Field)sceneInfo.getBalanceModel().getDimFieldMap().get(dimNum);

            // Null return data, as when the picker is closed without a choice, leaves the row
            // unchanged. An empty result clears the row; otherwise only the first returned
            // parameter is kept.
            if (e.getReturnData() != null) {

                RefFieldF7Result f7Result = CheckF7Util.buildRefFieldF7Result(getMutiScopeF7Parameter().getSceneId(),
                    sceneInfo.getOrgStructPlan(), field, e.getReturnData());

                setRowData(f7Result.isEmpty() ? null : (DimParamter)f7Result.getParamters().get(0), selectRowIndex);

            }

        }
    }

    /**
     * Returns null when the row has no cached data; otherwise it deserializes the string that
     * setRowData stored.
     */
    public DimParamter getRowData(int row) {
        String rowmodelcache = (String)getModel().getValue("rowdata", row);
        return StringUtils.isEmpty(rowmodelcache) == true ? null
            : (DimParamter)ObjectSerialUtil.deSerializedBytes(rowmodelcache);
    }

    /**
     * Passing null clears "rowdata", "member" and "showname" together, so the three fields never
     * disagree.
     */
    public void setRowData(DimParamter rowdata, int row) {
        getModel().setValue("rowdata", rowdata == null ? null : ObjectSerialUtil.toByteSerialized(rowdata), row);
        getModel().setValue("member", rowdata == null ? null : rowdata.getRefNumber(), row);
        getModel().setValue("showname", rowdata == null ? null : rowdata.toPlantString(), row);
    }

    /**
     * Returns null when the custom parameter is absent. Each call deserializes a fresh object, so
     * changes to the returned object are not stored.
     */
    public MutiDimF7Parameter getMutiScopeF7Parameter() {
        String formCustomParam = (String)getView().getFormShowParameter().getCustomParam("f7_parameter");
        return formCustomParam == null ? null : (MutiDimF7Parameter)ObjectSerialUtil.deSerializedBytes(formCustomParam);
    }

}
