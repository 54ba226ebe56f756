// Stand-in for the base module's tree list F7 settings (kd.epm.epbs): a catalog tree (the base entity)
// whose leaves are rows of a bill, one or more of them picked, some picked already.
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.Collection;

import kd.epm.epbs.common.tree.DynamicTreeContext;

public class TreeListF7Context extends DynamicTreeContext {

    private final String billFormId;

    private boolean multiSelect;

    private Collection<Object> selectRecords = new ArrayList<>();

    public TreeListF7Context(String baseEntityId, String billFormId) {
        super(baseEntityId);
        this.billFormId = billFormId;
    }

    public String getBaseEntityId() {
        return getEntityName();
    }

    public String getBillFormId() {
        return billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public Collection<Object> getSelectRecords() {
        return selectRecords;
    }

    public void setSelectRecords(Collection<Object> selectRecords) {
        this.selectRecords = selectRecords;
    }
}
