// Stand-in for the host platform's operation service (kd.bos): runs an operation of an entity on stored rows.
// Only "delete" is run here: it deletes the rows of the ids; an id without a row fails with an error.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        if (!"delete".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey + " is not run here");
        }
        List<Object> deleted = new ArrayList<>();
        ValidateResult errors = new ValidateResult();
        errors.setValidatorKey(operationKey);
        for (Object pk : pks) {
            if (MemoryStore.find(entityName, pk) == null) {
                errors.getAllErrorInfo().add(new OperateErrorInfo(pk, operationKey, String.format(ResManager.loadKDString("数据%s不存在。", "OperationServiceHelper_1", "bos-servicehelper"), pk)));
            } else {
                MemoryStore.delete(entityName, new QFilter("id", "=", pk).toArray());
                deleted.add(pk);
            }
        }
        OperationResult result = new OperationResult(errors.getAllErrorInfo().isEmpty(), deleted);
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(errors);
        }
        return result;
    }
}
