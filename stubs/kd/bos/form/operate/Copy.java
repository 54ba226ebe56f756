// Stand-in for the host platform's copy operation (kd.bos): copies the selected row.
package kd.bos.form.operate;

public class Copy extends FormOperate {

    public Copy() {
        super("copy");
    }
}
