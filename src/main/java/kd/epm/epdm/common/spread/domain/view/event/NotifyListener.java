package kd.epm.epdm.common.spread.domain.view.event;

/**
 * A listener to one action of the sheet.
 */
public interface NotifyListener {

    void doNotify(NotifyEvent event);
}
