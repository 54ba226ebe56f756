// Stand-in for the base module's contract of the operation type of an operation log (kd.epm.epbs): its
// number and name.
package kd.epm.epbs.common.bean;

public interface IOperationTypeInfo {

    String getNumber();

    String getName();
}
