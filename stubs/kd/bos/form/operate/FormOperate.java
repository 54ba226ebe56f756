// Stand-in for the host platform's form operation (kd.bos): an operation key run on a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    /** The type of the operation: its key here. */
    public String getType() {
        return getOperateKey();
    }
}
