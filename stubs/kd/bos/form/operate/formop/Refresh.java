// Stand-in for the host platform's refresh operation (kd.bos): reloads the list.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {

    public Refresh() {
        super("refresh");
    }
}
