// Stand-in for the base module's operation log (kd.epm.epbs): each entry is a stored row of
// "bos_log_operation".
package kd.epm.epbs.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.IOperationType;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;

public class OperationLogUtil {

    public static void writeLog(String appId, String entityNumber, OperationTypeEnum type, MultiLangEnumBridge description) {
        writeLog(appId, entityNumber, new OperationTypeInfo(type.getNumber(), type.getName()), description.loadKDString());
    }

    /** With a result text; the log keeps the description. */
    public static void writeLog(String appId, String entityNumber, OperationTypeEnum type, MultiLangEnumBridge description, String result) {
        writeLog(appId, entityNumber, type, description);
    }

    public static void writeLog(String appId, String entityNumber, OperationTypeEnum type, String description, String result) {
        writeLog(appId, entityNumber, new OperationTypeInfo(type.getNumber(), type.getName()), description);
    }

    public static void writeLog(String appId, String entityNumber, IOperationType type, MultiLangEnumBridge description) {
        writeLog(appId, entityNumber, new OperationTypeInfo(type.getOpKey(), type.getName()), description.loadKDString());
    }

    /** A log of a model of the app (the model is not kept). */
    public static void writeLog(String appId, String entityNumber, IOperationType type, String description, long modelId) {
        writeLog(appId, entityNumber, new OperationTypeInfo(type.getOpKey(), type.getName()), description);
    }

    public static void writeLog(String appId, String entityNumber, OperationTypeInfo type, MultiLangEnumBridge description) {
        writeLog(appId, entityNumber, type, description.loadKDString());
    }

    /** A log of no app, of an operation type, its description given as text. */
    public static void writeLog(String entityNumber, OperationTypeEnum type, String description) {
        writeLog(null, entityNumber, new OperationTypeInfo(type.getNumber(), type.getName()), description);
    }

    /** A log of no app, of an operation type. */
    public static void writeLog(String entityNumber, OperationTypeEnum type, MultiLangEnumBridge description) {
        writeLog(entityNumber, new OperationTypeInfo(type.getNumber(), type.getName()), description);
    }

    /** A log of no app; without a description it has none. */
    public static void writeLog(String entityNumber, IOperationTypeInfo type, MultiLangEnumBridge description) {
        writeLog(null, entityNumber, type, description == null ? null : description.loadKDString());
    }

    /** A log of a model of the app (the model is not kept). */
    public static void writeLog(String appId, String entityNumber, IOperationTypeInfo type, MultiLangEnumBridge description, long modelId) {
        writeLog(appId, entityNumber, type, description == null ? null : description.loadKDString());
    }

    public static void writeLog(String appId, String entityNumber, IOperationTypeInfo type, String description) {
        Map<String, Object> log = new HashMap<>();
        log.put("bizappid", appId);
        log.put("bizobjid", entityNumber);
        log.put("opname", type.getName());
        log.put("opdescription", description);
        log.put("user", RequestContext.get().getCurrUserId());
        log.put("time", TimeServiceHelper.now());
        MemoryStore.save("bos_log_operation", log);
    }
}
