// Stand-in for the base module's message between pages (kd.epm.epbs): what is asked (an operation key) and
// its data.
package kd.epm.epbs.common.bean;

public interface IContext<T> {

    String getOpKey();

    T getData();
}
