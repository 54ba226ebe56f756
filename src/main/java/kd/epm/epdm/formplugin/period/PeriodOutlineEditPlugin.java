/*
 * Drives the edit form of a period outline, which is a year's set of periods under the period type
 * held in "group". On new data it works out the year from the period type, copies the type's
 * generate, adjust and times settings, and has PeriodOutlineFormHelper generate the period rows.
 * On load it rebuilds the period_entry rows from the stored periods. Most other events (save
 * checks, the two adjust toolbar buttons, property changes, confirm callbacks) are routed to the
 * same helper.
 */
package kd.epm.epdm.formplugin.period;

import com.google.common.base.Objects;

import java.util.Calendar;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.epdm.common.enums.PeriodGenTypeEnum;

public class PeriodOutlineEditPlugin extends AbstractBasePlugIn {

    private static final String insertadjust = "insertadjust" ;
    private static final String deleteadjust = "deleteadjust" ;

    private PeriodOutlineFormHelper helper;
    /**
     * Built on first use against this plugin and its model and cached, so every event handler
     * works through one helper instance.
     */
    protected PeriodOutlineFormHelper getHelper(){
        if(null == helper){
            helper = PeriodOutlineFormHelper.get(this, getModel());
        }
        return helper;
    }

    @Override
    public void initialize() {
        addItemClickListeners("toolbarap","advcontoolbarap");
    }



    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        DynamicObject periodtype = (DynamicObject) model.getValue("group");
        // This is the current calendar year. It is kept only when no period type is selected.
        int periodyear = Calendar.getInstance().get(Calendar.YEAR);

        if (periodtype != null){
            long periodtype_id = periodtype.getLong("id");
            // A new outline takes its year from the helper for the chosen period type. Otherwise
            // the year text already in periodyear1 is parsed, and Integer.parseInt throws if that
            // text is not an integer.
            if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())){
                periodyear = getHelper().getYear(periodtype_id);
            }else{
                periodyear = Integer.parseInt(String.valueOf(model.getValue("periodyear1")));

            }
            // periodyear1 holds the year as text, while periodyear below gets the int; number also
            // defaults to the same year text.
            model.setValue("periodyear1", String.valueOf(periodyear));
            Object generateType = periodtype.get("generatetype");
            Object adjustType = periodtype.get("adjusttype");
            Object times = periodtype.get("times");
            model.setValue("generatetype", generateType);
            model.setValue("adjusttype", adjustType);
            model.setValue("times", times);

            // The helper receives the type's settings here, before the generation calls further
            // down.
            getHelper().setPeriod(generateType, adjustType, times);
        }else {
            model.setValue("periodyear1", String.valueOf(periodyear));
        }
        model.setValue("periodyear", periodyear);
        model.setValue("number", String.valueOf(periodyear)); //增加编码默认填充年份

        // Period dates are generated in every status except EDIT, whereas generatePeriod below
        // runs in all cases.
        if (!OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())){
            getHelper().genPeriodDate(model, periodyear);
        }
        // 新增初始化页签上展示行
        getHelper().generatePeriod();
    }

    public void afterLoadData(EventObject e){
        IDataModel model = getModel();
        // The changed flag is captured before the rows are rebuilt and restored at the end, so
        // refilling the entry from stored data does not mark the form as modified.
        boolean dataChanged = model.getDataChanged();
        long outlineId = (Long)model.getDataEntity().getPkValue();
        model.setValue("periodyear1", model.getValue("periodyear"));
        DynamicObject periodtype = (DynamicObject) model.getValue("group");
        if (periodtype!=null){
            model.setValue("generatetype", periodtype.get("generatetype"));
        }
        getHelper().setYearComsDef();

        // The old entry rows are cleared, then one row is added per stored period in the map's
        // iteration order.
        Map<Object, DynamicObject> coll = getHelper().getPeriodListByOutlineId(outlineId);
        model.deleteEntryData("period_entry");
        Iterator iterator = coll.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = (Map.Entry<Object, DynamicObject>) iterator.next();
            DynamicObject obj = entry.getValue();
            int rowIndex = model.createNewEntryRow("period_entry");
            // 会计期序号
            long periodnumber = obj.getLong("periodnumber");
            model.setValue("periodid", obj.get("id"), rowIndex);
            model.setValue("periodnumber", periodnumber, rowIndex);
            model.setValue("periodnumber2", obj.getString("number"), rowIndex);
            model.setValue("periodname", obj.get("name"), rowIndex);
            model.setValue("begindate", obj.get("begindate"), rowIndex);
            model.setValue("enddate", obj.get("enddate"), rowIndex);
            model.setValue("periodquarter", obj.get("periodquarter"), rowIndex);
            model.setValue("isadjustperiod", obj.get("isadjustperiod"), rowIndex);
        }
        model.setDataChanged(dataChanged);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        //锁定设置后不能修改与本体内置字段
        getHelper().lockField();

        IDataModel model = getModel();
        String generatetype = (String) model.getValue("generatetype");
        // Only the Custom generate type copies outlinebegindate into outlinebegindate1 and leaves
        // the period count editable. Every other type disables the count and the begindate,
        // enddate and periodquarter entry fields.
        if (PeriodGenTypeEnum.Custom.getCode().equals(generatetype)){   //自定义
            model.setValue("outlinebegindate1", model.getValue("outlinebegindate"));
            getView().setEnable(Boolean.TRUE, "period");
        }else{
            getView().setEnable(Boolean.FALSE, "period");
            getView().setEnable(Boolean.FALSE, -1, new String[]{"begindate","enddate", "periodquarter"});;
        }
        getHelper().setDateFormat();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
       Object source = args.getSource();
        if (source instanceof Save){
            // A failed check cancels the save, but the count sync below still runs.
            if (!getHelper().checkData()){
                args.setCancel(true);
            }

            int period = (int)getModel().getValue("period");
            DynamicObjectCollection entrys = getModel().getEntryEntity("period_entry");
            // Keeps the period count equal to the number of entry rows: for example, a count of 12
            // with 13 rows becomes 13. The value is set between beginInit and endInit, then
            // updateView redraws the field; an empty entry leaves the count untouched.
            if (!entrys.isEmpty() && entrys.size() != period){
                getModel().beginInit();
                getModel().setValue("period", entrys.size());
                getModel().endInit();
                getView().updateView("period");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        Object source = eventArgs.getSource();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemkey = evt.getItemKey();
        switch (itemkey){
            case insertadjust:
            case deleteadjust:
                // The flag is true for insertadjust and false for deleteadjust. If the helper
                // returns a message, it is shown and the click is cancelled, so the adjust in
                // itemClick is skipped.
                Optional<String> result = getHelper().beforeAdjust(Objects.equal(itemkey, insertadjust));
                if (result.isPresent()){
                    getView().showTipNotification(result.get());
                    evt.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        String itemkey = evt.getItemKey();

        switch (itemkey){
            case insertadjust:
            case deleteadjust:
                // Reached only for clicks that beforeItemClick did not cancel; the same true/false
                // flag tells the helper which adjust to apply.
                getHelper().adjust(Objects.equal(itemkey, insertadjust));
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId){
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        // Every property change is passed to the helper unfiltered.
        getHelper().propertyChanged(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){
        super.confirmCallBack(evt);
        String callbackid = evt.getCallBackId();
        // All message-box answers are handed to the helper, whatever the callback id.
        getHelper().confirmCallBack(evt);
    }
}
