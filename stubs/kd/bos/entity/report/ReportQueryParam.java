// Stand-in for the host platform's report query parameters (kd.bos): custom parameters the report form
// hands to the report's data query, the head filters, the order the user sorted by (none here), and the
// batches of a report queried by batch.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

public class ReportQueryParam {

    private final Map<String, Object> customParam = new LinkedHashMap<>();

    private final FilterInfo filter = new FilterInfo();

    private String sortInfo;

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    private final BatchInfo batchInfo = new BatchInfo();

    public String getSortInfo() {
        return sortInfo;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }

    /** The batch being queried: its key rows, set by the report list. */
    public static class BatchInfo implements IReportBatchQueryInfo {

        private List<Row> currentBatchRows = new ArrayList<>();

        private int countPerBatch = 1000;

        private int maxRowCountCached = 10000;

        @Override
        public List<Row> getCurrentBatchRows() {
            return currentBatchRows;
        }

        public void setCurrentBatchRows(List<Row> rows) {
            this.currentBatchRows = rows;
        }

        @Override
        public void setCountPerBatch(int count) {
            this.countPerBatch = count;
        }

        @Override
        public int getCountPerBatch() {
            return countPerBatch;
        }

        @Override
        public void setMaxRowCountCached(int count) {
            this.maxRowCountCached = count;
        }

        @Override
        public int getMaxRowCountCached() {
            return maxRowCountCached;
        }
    }
}
