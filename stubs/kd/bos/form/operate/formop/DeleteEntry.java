// Stand-in for the host platform's delete entry row operation (kd.bos): removes the selected rows of an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {

    public DeleteEntry() {
        super("deleteentry");
    }
}
