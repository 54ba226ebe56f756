// Stand-in for the host platform's hyperlink click arguments (kd.bos): cancelling keeps the default form shut.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final HyperLinkClickEvent event;

    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        this.event = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public String getFieldName() {
        return event.getFieldName();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
