// Stand-in for the base module's result of a service call of another app (kd.epm.epbs): its data.
package kd.epm.epbs.common.util;

public class EpbsOperationResult<T> {

    private final T data;

    public EpbsOperationResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
