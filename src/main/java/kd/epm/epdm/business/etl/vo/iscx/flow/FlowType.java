package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * The kinds of data flow a task is deployed as on the integration platform: run by hand or on a
 * schedule, writing a data table or an entity.
 */
public enum FlowType {
    ManualTable, TimerTable, ManualEntity, TimerEntity;

    /** Whether the flow runs on a schedule. */
    public boolean isTimer() {
        return this == TimerTable || this == TimerEntity;
    }
}
