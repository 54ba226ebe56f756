/*
 * Adjusts the authorization-set form for this app. When rows for the "epml_effarc_plan" business
 * object are formatted on creation, an "epml_entity" detail is added to each group before the base
 * formatting runs. Clicking "bar_addrow" opens the business-set picker with a number filter that
 * depends on the selected model.
 */
package kd.epm.epdm.formplugin.dataperm.epml;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.business.permission.data.DataRoleDynamicTreeBuilder;
import kd.epm.epbs.formplugin.permission.data.authset.AuthSetF7Helper;
import kd.epm.epbs.formplugin.permission.data.authset.SampleAuthSetFormPlugin;

public class EpmlAuthSetFormPlugin extends SampleAuthSetFormPlugin {


    @Override
    protected void formatEntryEntityRow(AuthBizBean bizBean, boolean isCreate) {
        // Only the "epml_effarc_plan" business object gets the extra detail; a null number would
        // throw here.
        if (bizBean.getNumber().equals("epml_effarc_plan")) {
            for (AuthSetRowBean value : bizBean.getDatas().values()) {
                // The detail is added only when the row is being created, so formatting an
                // existing row leaves its details unchanged.
                if (isCreate) {
                    bizBean.addData(value.getGroupId(), new AuthSetDetailBean(value.getGroupId(), "epml_entity",
                            "epml_entity", ResManager.loadKDString("组织", "EpmlAuthSetFormPlugin_1", "epm-epml-formplugin", new Object[0])), false);
                }
            }
        }
        // The base formatting runs after the addition, so it also sees the organization detail.
        super.formatEntryEntityRow(bizBean, isCreate);
    }




    @Override
    public void itemClick(ItemClickEvent evt) {
        if (evt.getItemKey().equals("bar_addrow")) {
            String qcp = "not in";

            Collection<String> numbers2 = new ArrayList<>(10);
            numbers2.add("epml_effarc_plan");
            numbers2.add("epml_checkscenario");
            // Example: under the EPML tree root the filter becomes "number in (epml_effarc_plan,
            // epml_checkscenario)". Under any other model it becomes "number not in" those two
            // plus "epml_entity".
            if(DataRoleDynamicTreeBuilder.EPML_TREE_ROOT_ID.equals(getModelId())){
                qcp="in";
            }else{
                numbers2.add("epml_entity");
            }

            String qf = new QFilter("number", qcp, numbers2).toSerializedString();
            // The filter is serialized so it can travel to the picker as the string custom
            // parameter "qf".
            AuthSetF7Helper.showBizSetF7(this, getAuthBizNumbers(), e -> e.setCustomParam("qf", qf));
        }
        else {
            super.itemClick(evt);
        }
    }

}
