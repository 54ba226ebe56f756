package kd.epm.epdm.common.spread.domain.view.event;

/**
 * What takes listeners to the actions of a sheet, before and after the action is done.
 */
public interface IRegisterEvent {

    void registerBeforeEvent(EventConstant.ActionName name, NotifyListener listener);

    void registerAfterEvent(EventConstant.ActionName name, NotifyListener listener);
}
