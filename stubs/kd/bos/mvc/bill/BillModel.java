// Stand-in for the host platform's bill data model (kd.bos): the model of a page showing one stored row.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;

public class BillModel extends FormModel {

    public BillModel(FormView view, DynamicObject dataEntity) {
        super(view, dataEntity);
    }

    /** The id of the row shown; a new row has none until saved. */
    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
