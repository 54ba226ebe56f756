// Stand-in for the host platform's consumer (kd.bos): takes a value.
package kd.bos.dataentity;

public interface Consumer<T> {

    void accept(T value);
}
