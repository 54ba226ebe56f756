// Stand-in for the host platform's list show parameters (kd.bos): the bill entity the list shows, its
// filters, single or multiple selection, and extra plug-ins.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

    private boolean multiSelect;

    private final List<String> custPlugins = new ArrayList<>();

    /** The filter of the list's left tree. */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** Plug-in classes the list opens with besides its own. */
    /** How the selection list shows (must pick, approved and used rows only, look-up, filter panels, title). */
    private final java.util.Map<String, Boolean> showOptions = new java.util.LinkedHashMap<>();

    public void setMustInput(boolean mustInput) {
        showOptions.put("mustInput", mustInput);
    }

    public void setShowApproved(boolean showApproved) {
        showOptions.put("showApproved", showApproved);
    }

    public void setShowUsed(boolean showUsed) {
        showOptions.put("showUsed", showUsed);
    }

    public void setLookUp(boolean lookUp) {
        showOptions.put("lookUp", lookUp);
    }

    public void setShowFilter(boolean showFilter) {
        showOptions.put("showFilter", showFilter);
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        showOptions.put("showQuickFilter", showQuickFilter);
    }

    public void setShowTitle(boolean showTitle) {
        showOptions.put("showTitle", showTitle);
    }

    /** The rows the selection list opens with selected. */
    public void setSelectedRows(Object[] pks) {
        setCustomParam("selectedRows", java.util.Arrays.asList(pks));
    }

    /** The row (its id) the selection list opens with selected. */
    public void setSelectedRow(Object pk) {
        setCustomParam("selectedRows", pk == null ? new java.util.ArrayList<>() : java.util.Collections.singletonList(pk));
    }

    /** The org the list's rows are used by (0: any). */
    public void setUseOrgId(long useOrgId) {
        setCustomParam("useOrgId", useOrgId);
    }

    public long getUseOrgId() {
        Object useOrgId = getCustomParam("useOrgId");
        return useOrgId == null ? 0L : ((Number) useOrgId).longValue();
    }

    public void setShowFrequent(boolean showFrequent) {
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    /** How the F7 list shows (0: a plain list). */
    public void setF7Style(int f7Style) {
    }
}
