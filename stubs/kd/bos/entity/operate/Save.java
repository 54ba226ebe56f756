// Stand-in for the host platform's save operation (kd.bos): stores the form's data object.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {

    public Save() {
        super("save");
    }
}
