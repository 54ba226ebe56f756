// Stand-in for the host platform's validation error (kd.bos): an operation error about an entity or entry.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    private final String entityKey;

    public ValidationErrorInfo(Object pkValue, String entityKey, String title, String message) {
        super(pkValue, title, message);
        this.entityKey = entityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }
}
