// Stand-in for the host platform's result of one validator (kd.bos): its key, the errors it found and the
// rows that passed.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private String validatorKey;

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private final List<Object> successPkIds = new ArrayList<>();

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
