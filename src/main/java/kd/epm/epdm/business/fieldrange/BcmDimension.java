package kd.epm.epdm.business.fieldrange;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;

/**
 * A dimension of the consolidation app's model in a range; whether it must be given a range. Its values are
 * picked among the dimension's members (epbs_member {dimension}).
 */
public class BcmDimension extends Item {

    public BcmDimension() {
    }

    public BcmDimension(String number, String name, boolean mustInput) {
        super(number, name);
        setMustInput(mustInput);
    }

    @Override
    public String getType() {
        return "dimension";
    }

    /** The list of the dimension's members, several picked. */
    @Override
    public ListShowParameter buildF7(IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("epbs_member");
        parameter.setMultiSelect(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("dimension", "=", getNumber()));
        return parameter;
    }
}
