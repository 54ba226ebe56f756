// Stand-in for the host platform's operation result (kd.bos): success, the rows it succeeded on, and the
// results of its validators.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final boolean success;

    private final List<Object> successPkIds = new ArrayList<>();

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public OperationResult(boolean success, List<Object> successPkIds) {
        this.success = success;
        this.successPkIds.addAll(successPkIds);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** The message of the operation as a whole, or null. */
    public String getMessage() {
        return null;
    }

    /** The errors of every row, as operation messages. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(getAllErrorInfo());
    }

    /** The errors of every row. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> errors = new ArrayList<>();
        validateResult.getValidateErrors().forEach(result -> errors.addAll(result.getAllErrorInfo()));
        return errors;
    }
}
