// Stand-in for the base module's operation type of an operation log named by an operation (kd.epm.epbs):
// the operation's key and name.
package kd.epm.epbs.common.bean;

public class OpCodeInfo implements IOperationTypeInfo {

    private final String opKey;

    private final String opName;

    public OpCodeInfo(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    @Override
    public String getNumber() {
        return opKey;
    }

    @Override
    public String getName() {
        return opName;
    }
}
