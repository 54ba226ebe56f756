// Stand-in for the base module's contract of an app's own operation log type (kd.epm.epbs): its key and name.
package kd.epm.epbs.common.enums;

public interface IOperationType {

    String getOpKey();

    MultiLangEnumBridge getName();
}
