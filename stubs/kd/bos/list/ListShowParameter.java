// Stand-in for the host platform's list show parameters (kd.bos): the bill entity the list shows, its
// filters, single or multiple selection, and extra plug-ins.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    private boolean multiSelect;

    private final List<String> custPlugins = new ArrayList<>();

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

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    /** The row selected when the list opens. */
    public void setSelectedRow(Object pk) {
        setSelectedRows(new Object[]{pk});
    }

    /** How the F7 list shows (0: a plain list). */
    public void setF7Style(int f7Style) {
    }
}
