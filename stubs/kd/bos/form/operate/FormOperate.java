// Stand-in for the host platform's form operation (kd.bos): an operation key run on a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    /** The options the operation runs with: its name as the variable "operatename". */
    public OperateOption getOption() {
        OperateOption option = new OperateOption();
        option.setVariableValue("operatename", getOperateName().getLocaleValue());
        return option;
    }

    /** The type of the operation: its key here. */
    public String getType() {
        return getOperateKey();
    }
}
