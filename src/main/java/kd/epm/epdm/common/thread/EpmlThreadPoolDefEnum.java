package kd.epm.epdm.common.thread;

import kd.epm.epbs.common.thread.define.IThreadPoolDef;

/**
 * The thread pools of the check tasks: balance computes and the other check work.
 */
public enum EpmlThreadPoolDefEnum implements IThreadPoolDef {

    EPML_CHECK_BC,
    EPML_CHECK_COMMON;

    @Override
    public String getPoolName() {
        return name();
    }
}
