package kd.epm.epdm.formplugin.spread.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.spread.SpreadPostDataInfo;
import kd.epm.epdm.common.spread.domain.view.event.EventConstant.ActionName;
import kd.epm.epdm.common.spread.util.RowColExcuteEnum;

/**
 * A row or column operation the sheet asks the server to do: the operation, the rows or columns (each
 * index, or runs of them), and how the browser is to apply it.
 */
public class AskExcuteInfo {

    private final int operation;

    private final RowColExcuteEnum method;

    private final List<Integer> operationdata = new ArrayList<>();

    private final List<BatchOperation> batchOperationData = new ArrayList<>();

    private boolean con;

    private boolean rev;

    private boolean undo;

    /**
     * The operation the browser posted: its parameters name the method ("insertRow", "deleteRow",
     * "insertCol", "deleteCol") and give the data, indexes or runs {index, count}; "isCon" (the indexes
     * are one run), "isRev", "isUndo" and "operation" are read when given.
     */
    public AskExcuteInfo(SpreadPostDataInfo data) {
        Map<String, Object> params = data.getInvokeParams();
        this.method = RowColExcuteEnum.getByMethod((String) params.get("method"));
        this.operation = params.get("operation") instanceof Number ? ((Number) params.get("operation")).intValue() : 0;
        this.con = Boolean.TRUE.equals(params.get("isCon"));
        this.rev = Boolean.TRUE.equals(params.get("isRev"));
        this.undo = Boolean.TRUE.equals(params.get("isUndo"));
        Object items = params.get("data");
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                if (item instanceof Map) {
                    Map<?, ?> run = (Map<?, ?>) item;
                    batchOperationData.add(new BatchOperation(((Number) run.get("index")).intValue(), ((Number) run.get("count")).intValue()));
                } else {
                    operationdata.add(((Number) item).intValue());
                }
            }
        }
    }

    public AskExcuteInfo(int operation, RowColExcuteEnum method, List<Integer> operationdata) {
        this.operation = operation;
        this.method = method;
        this.operationdata.addAll(operationdata);
    }

    public int getOperation() {
        return operation;
    }

    public RowColExcuteEnum getMethod() {
        return method;
    }

    public ActionName getActionname() {
        return method.getActionName();
    }

    public List<Integer> getOperationdata() {
        return operationdata;
    }

    public List<BatchOperation> getBatchOperationData() {
        return batchOperationData;
    }

    public boolean isCon() {
        return con;
    }

    public void setCon(boolean con) {
        this.con = con;
    }

    public boolean isRev() {
        return rev;
    }

    public boolean isUndo() {
        return undo;
    }

    /** A run of rows or columns: where it starts and how many. */
    public static class BatchOperation {

        private final int oprtPosition;

        private final int size;

        public BatchOperation(int oprtPosition, int size) {
            this.oprtPosition = oprtPosition;
            this.size = size;
        }

        public int getOprtPosition() {
            return oprtPosition;
        }

        public int getSize() {
            return size;
        }
    }
}
