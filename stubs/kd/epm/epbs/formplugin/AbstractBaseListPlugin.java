// Stand-in for the base module's list plug-in base (kd.epm.epbs).
package kd.epm.epbs.formplugin;

import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epbs.common.user.UserMemoryBean;

public abstract class AbstractBaseListPlugin extends AbstractListPlugin {

    /** What the list remembers for the user between visits. */
    public UserMemoryBean initUserMemoryBean() {
        return new UserMemoryBean();
    }

    public BillList getBillList() {
        return getControl(BillList.KEY);
    }
}
