// Stand-in for the host platform's batched report query (kd.bos): a report that queries the keys of its
// rows first is asked for its rows a batch of keys at a time; how many a batch holds and how many rows are
// kept at most.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {

    /** The key rows of the batch being queried. */
    List<Row> getCurrentBatchRows();

    void setCountPerBatch(int count);

    int getCountPerBatch();

    void setMaxRowCountCached(int count);

    int getMaxRowCountCached();
}
