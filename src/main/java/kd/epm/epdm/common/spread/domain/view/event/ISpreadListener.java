package kd.epm.epdm.common.spread.domain.view.event;

/**
 * What is told of an action of the sheet, before it is done (it may cancel it) and after.
 */
public interface ISpreadListener {

    void doBeforeNotify(NotifyEvent event);

    void doAfterNotify(NotifyEvent event);
}
