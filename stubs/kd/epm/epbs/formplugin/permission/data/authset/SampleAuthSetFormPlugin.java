// Stand-in for the base module's authorisation set of a model (kd.epm.epbs; the model: KEY_MODEL_ID): the
// businesses whose rows a data role may be granted, an entry row each (entryentity {biznumber, bizname,
// dims}). The toolbar's bar_addrow opens the picker of businesses; the businesses picked (epbs_authbiz
// rows) are added, each with one row group whose column is the business itself, formatted by the plug-in.
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.MemoryStore;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class SampleAuthSetFormPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    /** The numbers of the businesses in the set. */
    protected List<String> getAuthBizNumbers() {
        return getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("biznumber")).collect(Collectors.toList());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_addrow".equals(evt.getItemKey())) {
            AuthSetF7Helper.showBizSetF7(this, getAuthBizNumbers(), parameter -> { });
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("bizset".equals(e.getActionId()) && e.getReturnData() instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) e.getReturnData()) {
                if (getAuthBizNumbers().contains(row.getNumber())) {
                    continue;
                }
                AuthBizBean bean = new AuthBizBean(row.getNumber(), (String) MemoryStore.find("epbs_authbiz", row.getPrimaryKeyValue()).get("name"));
                Long groupId = GlobalIdUtil.genGlobalLongId();
                bean.addData(groupId, new AuthSetDetailBean(groupId, row.getNumber(), row.getNumber(), bean.getName()), false);
                formatEntryEntityRow(bean, true);
            }
        }
    }

    /** Writes the business as a row of the entry: its number, name and the columns of its row groups. */
    protected void formatEntryEntityRow(AuthBizBean bizBean, boolean isCreate) {
        int index = getModel().createNewEntryRow("entryentity");
        List<String> dims = new ArrayList<>();
        for (AuthSetRowBean group : bizBean.getDatas().values()) {
            group.getDetails().forEach(detail -> dims.add(detail.getName()));
        }
        getModel().setValue("biznumber", bizBean.getNumber(), index);
        getModel().setValue("bizname", bizBean.getName(), index);
        getModel().setValue("dims", String.join(",", dims), index);
    }
}
