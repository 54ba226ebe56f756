package kd.epm.epdm.business.check.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Deque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.IThreadPoolDef;
import kd.epm.epdm.business.check.model.orgstruct.OrgOrientGraphTaskNode;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

/**
 * Runs the pieces of a check task; shows amounts.
 */
public class CheckCommonServiceHelper {

    /** An amount as shown: to the places given (two unless given), grouped by thousands; none is 0. */
    public static String formatValue(Integer scale, BigDecimal value) {
        BigDecimal amount = value == null ? BigDecimal.ZERO : value;
        return String.format("%,." + (scale == null ? 2 : scale) + "f", amount.setScale(scale == null ? 2 : scale, RoundingMode.HALF_UP));
    }

    /** Runs each node on the common pool, all of them, without reporting progress. */
    public static int batchRunOrgOrientGraphTaskNode(Deque<? extends OrgOrientGraphTaskNode> nodes, Consumer<OrgOrientGraphTaskNode> runner) {
        return batchRunOrgOrientGraphTaskNode(EpmlThreadPoolDefEnum.EPML_CHECK_COMMON, nodes, runner, progress -> {
        }, progress -> false);
    }

    /**
     * Runs each node on the pool until the stop test (given the progress so far) says stop; after each
     * node the progress (the process of the nodes done) is reported, and null once all are done.
     * Returns how many nodes ran without an error.
     */
    public static int batchRunOrgOrientGraphTaskNode(IThreadPoolDef pool, Deque<? extends OrgOrientGraphTaskNode> nodes,
                                                     Consumer<OrgOrientGraphTaskNode> runner, Consumer<Integer> progress, Predicate<Integer> stop) {
        AtomicInteger done = new AtomicInteger();
        AtomicInteger succeeded = new AtomicInteger();
        Semaphore finished = new Semaphore(0);
        int submitted = 0;
        for (OrgOrientGraphTaskNode node : nodes) {
            if (stop.test(done.get())) {
                break;
            }
            ThreadPoolService.getInstance(pool).execute(() -> {
                try {
                    runner.accept(node);
                    succeeded.incrementAndGet();
                } catch (RuntimeException e) {
                    // the node failed; the others still run
                } finally {
                    try {
                        progress.accept(done.addAndGet(node.getProcess()));
                    } finally {
                        finished.release();
                    }
                }
            });
            submitted++;
        }
        try {
            finished.acquire(submitted);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        progress.accept(null);
        return succeeded.get();
    }
}
