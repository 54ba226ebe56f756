// Stand-in for the base module's list plug-in base (kd.epm.epbs).
package kd.epm.epbs.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.IDUtils;

public abstract class AbstractBaseListPlugin extends AbstractListPlugin {

    /** What the list remembers for the user between visits. */
    public UserMemoryBean initUserMemoryBean() {
        return new UserMemoryBean();
    }

    public BillList getBillList() {
        return getControl(BillList.KEY);
    }

    public Object getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    /** The ids of the selected list rows. */
    public List<Long> getSelectedIds() {
        List<Long> ids = new ArrayList<>();
        for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
            ids.add(IDUtils.toLong(pk));
        }
        return ids;
    }
}
