// Stand-in for the base module's batch helper (kd.epm.epbs): a list handed over in batches of a size.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BatchProcessHelper {

    public static <T> void batchConsume(List<T> items, int size, Consumer<List<T>> consumer) {
        for (int start = 0; start < items.size(); start += Math.max(size, 1)) {
            consumer.accept(new ArrayList<>(items.subList(start, Math.min(start + Math.max(size, 1), items.size()))));
        }
    }
}
