// Stand-in for the base module's thread pools (kd.epm.epbs).
package kd.epm.epbs.common.thread.define;

public enum EpbsThreadPoolDefEnum implements IThreadPoolDef {
    EPBS_COMMON;

    @Override
    public String getPoolName() {
        return name();
    }
}
