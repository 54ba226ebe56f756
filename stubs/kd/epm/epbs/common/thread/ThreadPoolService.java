// Stand-in for the base module's thread pools (kd.epm.epbs): there is one request at a time here, so a
// task runs at once on the calling thread, and a batch one task after the other.
package kd.epm.epbs.common.thread;

import java.util.List;

import kd.epm.epbs.common.thread.define.IThreadPoolDef;

public class ThreadPoolService {

    private static final ThreadPoolService INSTANCE = new ThreadPoolService();

    public static ThreadPoolService getInstance(IThreadPoolDef pool) {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        task.run();
    }

    /** Runs the tasks and returns once all have ended. */
    public void batchExecute4Await(List<Runnable> tasks) {
        tasks.forEach(Runnable::run);
    }
}
