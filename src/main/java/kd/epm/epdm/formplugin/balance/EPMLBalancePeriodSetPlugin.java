/*
 * Lets the user choose a start period, an end period and accounting orgs for one balance plan, and
 * returns the choice to the parent form. When new data is created, init loads the
 * "epml_balance_plan" record named by the planId custom parameter. It prefills the fields from the
 * user's saved choices for that plan if they match the plan's period outline; otherwise it uses
 * the plan's own periods and filter orgs. The outline id is kept in the page cache so
 * beforeF7Select can limit both period lookups to it. On "btnok", check caps the org count before
 * the operation runs. Afterwards, returnData saves the choices as user config and hands a map back
 * to the parent.
 */
package kd.epm.epdm.formplugin.balance;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.userSelect.UserFormConfigHelper;
import kd.epm.epbs.common.user.UserFormConfigBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.business.balance.BalanceComputeHelper;

public class EPMLBalancePeriodSetPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {
    /**
     * These keys serve as model field names, as keys of the saved user config and of the returned
     * map; p_planId is also the custom parameter key.
     */
    public static final String p_periodstart = "periodstart";
    public static final String p_periodend = "periodend";
    public static final String p_periodoutline = "periodoutline";
    public static final String p_planId = "planId";
    public static final String p_accountorg = "accountorg";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // The listener is registered only for the two period fields, so beforeF7Select is reached
        // for those keys alone.
        EpbsControlUtils.addF7SelectListener(this.getView(), this, new String[]{p_periodstart, p_periodend});
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.init();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        String f7key = evt.getProperty().getName();
        DynamicObject periodstartDyn = (DynamicObject)this.getModel().getValue(p_periodstart);
        // Read back as a string from the cache written by init, because the lookup runs in a later
        // request than init.
        Long periodoutline = IDUtils.toLong(this.getPageCache().get(p_periodoutline));

        switch(f7key){
            // The end-period lookup needs a start period. For example, a start with periodnumber 3
            // lists only periods numbered 3 or higher.
            case p_periodend:
                if(null == periodstartDyn){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择开始期间。", "EPMLBalancePlanEditPlugin_2", "epm-epml-formplugin"));
                    // Returning here skips the outline filters below, since the lookup is
                    // cancelled anyway.
                    evt.setCancel(true);
                    return;
                }
                evt.getCustomQFilters().add(new QFilter("periodnumber", ">=", periodstartDyn.getInt("periodnumber")));
                break;
        }
        // Both lookups are limited to the plan's period outline and to enabled outlines.
        evt.getCustomQFilters().add(new QFilter("periodoutline", "=", periodoutline));
        evt.getCustomQFilters().add(AccountOrgHelper.get().getEnableFilter("periodoutline.enable"));
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        super.beforeDoOperation(eventArgs);
        String operateKey = ((AbstractOperate)eventArgs.getSource()).getOperateKey();

        // Only the confirm button is validated; a failed check cancels the operation.
        if ("btnok".equals(operateKey)) {
            if(!this.check()){
                eventArgs.setCancel(true);
            }
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();

        if ("btnok".equals(operateKey)) {
            this.returnData();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];

        switch (propName) {
            case p_periodstart:
                // A new start period clears the end period, which may now fall before it; clearing
                // the start to null leaves the end untouched.
                if(null != changeData.getNewValue()){
                    this.setValue(p_periodend, null);
                }
                break;
        }
    }

    protected void init() {
        // init expects the plan to hold both periods and its start period to reference an outline;
        // those three values are the defaults.
        DynamicObject planDyn = BusinessDataServiceHelper.loadSingle( getPlanId(), "epml_balance_plan" );

        DynamicObject periodstart = planDyn.getDynamicObject(p_periodstart);
        Long p_periodstartId = (Long)periodstart.getPkValue();
        Long p_periodendId = (Long)planDyn.getDynamicObject(p_periodend).getPkValue();
        Long p_periodoutlineId = (Long) periodstart.getDynamicObject(p_periodoutline).getPkValue();
        Object[] p_accountorgIds = null;

        // The saved config is keyed by plan id, this form id and the app id (see
        // getUserFormConfigBean).
        Map<String, Object> userConfig = (Map<String, Object>)UserFormConfigHelper.getConfig( this.getUserFormConfigBean(), Map.class );
        // Saved choices are used only when their stored outline equals the outline of the plan's
        // start period.
        if(this.checkUserConfig(userConfig, p_periodoutlineId)){
            p_periodstartId = (Long) userConfig.get(p_periodstart);
            p_periodendId = (Long) userConfig.get(p_periodend);
            p_periodoutlineId = (Long)userConfig.get(p_periodoutline);
            // Saved org ids are read back as a list and turned into an array for the multi-select
            // field; a missing entry leaves the field empty.
            p_accountorgIds = null != userConfig.get(p_accountorg) ? ((List)userConfig.get(p_accountorg)).toArray() : null;
        }else{
            // Without usable saved choices, the orgs come from the plan's "filters" rows, and only
            // their ids are kept.
            Map<Long, String> orgIdNumbers = BalanceComputeHelper.getFiltersOrgs(planDyn.getDynamicObjectCollection("filters"),
                    BalanceComputeHelper.buildFilterCollection(BalanceComputeHelper.filtersEntityKey),
                    BalanceComputeHelper.filtersEntityKey);
            p_accountorgIds = orgIdNumbers.keySet().toArray();
        }

        this.setValue("periodstart", p_periodstartId);
        this.setValue("periodend", p_periodendId);
        this.setValue(p_accountorg, p_accountorgIds);

        this.getPageCache().put(p_periodoutline, IDUtils.toString(p_periodoutlineId));
    }

    protected void returnData(){
        DynamicObject periodstart = (DynamicObject)this.getValue(p_periodstart);
        DynamicObject periodend = (DynamicObject)this.getValue(p_periodend);

        // Maps each selected org's id to its number; if an id appears twice, the first number is
        // kept.
        Map<Long, String> orgIdNumbers = ((MulBasedataDynamicObjectCollection)this.getValue(p_accountorg)).stream().collect(Collectors.toMap(e -> e.getLong("fbasedataid_id"), e -> ((DynamicObject)e.getDynamicObject("fbasedataid")).getString("number"), (v1, v2) -> v1));

        Map<String,Object> data = new HashMap<>();
        data.put(p_periodstart, periodstart);
        data.put(p_periodend, periodend);
        // The plan id is passed back so the parent can build the task for this plan.
        data.put(p_planId, this.getFormCustomParam(p_planId));
        data.put(p_accountorg, orgIdNumbers);

        // Saved before returning, so the next time this plan's period form opens it is prefilled
        // with these choices.
        this.saveUserFormConfig(periodstart, periodend, orgIdNumbers);
        this.getView().returnDataToParent(data);
    }

    protected Long getPlanId(){
        return IDUtils.toLong(this.getFormCustomParam(p_planId));
    }

    protected UserFormConfigBean getUserFormConfigBean(){
        return new UserFormConfigBean(this.getPlanId(), "epml_balance_periodset", this.getView().getFormShowParameter().getAppId());
    }

    /**
     * Returns false when nothing is saved. On an outline mismatch it shows a tip and returns
     * false, so init falls back to the plan's own values.
     */
    protected boolean checkUserConfig(Map<String, Object> userConfig, Long p_periodoutlineId) {
        boolean success = false;
        if( null != userConfig ){
            success = p_periodoutlineId.equals(userConfig.get(p_periodoutline));
            if( !success ){
                this.getView().showTipNotification(ResManager.loadKDString("方案的开始期间所属的会计期间概述，与用户记忆的开始期间类型或年度不一致时，忽略用户记忆。", "EPMLBalancePeriodSetPlugin_1", "epm-epml-formplugin"));
            }
        }
        return success;
    }

    protected void saveUserFormConfig(DynamicObject periodstart, DynamicObject periodend, Map<Long, String> orgIdNumbers){
        // Stores the period keys, the start period's outline key (used later by checkUserConfig)
        // and the org ids as an array.
        Map<String, Object> userConfig = new HashMap(4);
        userConfig.put(p_periodstart, periodstart.getPkValue());
        userConfig.put(p_periodend, periodend.getPkValue());
        userConfig.put(p_periodoutline, periodstart.getDynamicObject(p_periodoutline).getPkValue());
        userConfig.put(p_accountorg, orgIdNumbers.keySet().toArray());
        UserFormConfigHelper.saveConfig(this.getUserFormConfigBean(), userConfig);
    }

    protected boolean check(){
        // Counted after duplicate ids are merged; for example, 2001 distinct orgs shows the tip
        // with 2000 and blocks the operation.
        int maxSize = 2000;
        Map<Long, String> orgIdNumbers = ((MulBasedataDynamicObjectCollection)this.getValue(p_accountorg)).stream().collect(Collectors.toMap(e -> e.getLong("fbasedataid_id"), e -> ((DynamicObject)e.getDynamicObject("fbasedataid")).getString("number"), (v1, v2) -> v1));
        if(null != orgIdNumbers && orgIdNumbers.size() > maxSize){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("选择的组织数量超过%s个，请进行拆分后计算。", "EPMLBalancePeriodSetPlugin_2", "epm-epml-formplugin"), maxSize));
            return false;
        }
        return true;
    }
}
