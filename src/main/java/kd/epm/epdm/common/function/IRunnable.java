package kd.epm.epdm.common.function;

/**
 * A piece of work of a page, run as given.
 */
@FunctionalInterface
public interface IRunnable {
    void run();
}
