// Stand-in for the host platform's delete operation (kd.bos): deletes the selected rows.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {

    public Delete() {
        super("delete");
    }
}
