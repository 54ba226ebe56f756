// Stand-in for the host platform's new entry row operation (kd.bos): adds a row to an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {

    public NewEntry() {
        super("newentry");
    }
}
