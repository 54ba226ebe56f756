// Stand-in for the base module's thread pool definition contract (kd.epm.epbs): a pool's name.
package kd.epm.epbs.common.thread.define;

public interface IThreadPoolDef {

    String getPoolName();
}
