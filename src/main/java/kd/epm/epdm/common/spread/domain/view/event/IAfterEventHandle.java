package kd.epm.epdm.common.spread.domain.view.event;

/**
 * What is told once an action of the sheet has been handled.
 */
public interface IAfterEventHandle {

    void afterSpreadEventHandle(EventConstant.ActionName actionName);
}
