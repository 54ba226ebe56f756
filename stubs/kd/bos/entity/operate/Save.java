// Stand-in for the host platform's save operation (kd.bos): stores the form's data object.
package kd.bos.entity.operate;

import kd.bos.form.operate.EntityOperate;

public class Save extends EntityOperate {

    public Save() {
        super("save");
    }

    /** A save of another key (one the form declares a save). */
    public Save(String operateKey) {
        super(operateKey);
    }
}
