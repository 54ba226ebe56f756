// Stand-in for the base module's contract of a selection page of an authorisation set (kd.epm.epbs): its
// list filter, and the columns of the rows picked (one per row: its id as the group, the list's entity, its
// number and name).
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.common.util.IDUtils;

public interface IAuthSetF7Plugin {

    IFormView getView();

    /** Nothing more to prepare than any selection page. */
    default void initialize() {
    }

    /** Filters the list (isDefaultSet: of the default authorisation set). */
    void setAuthSetQFilter(boolean isDefaultSet, SetFilterEvent e);

    default Collection<AuthSetDetailBean> formatAuthSetRecord(ListSelectedRowCollection rows) {
        String entity = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        List<AuthSetDetailBean> details = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            details.add(new AuthSetDetailBean(IDUtils.toLong(row.getPrimaryKeyValue()), entity, row.getNumber(), row.getName()));
        }
        return details;
    }
}
