/*
 * Maps each sheet action to at most one listener run before it and one run after it, in two
 * separate maps; callers register, look up and remove listeners by action and side.
 */
package kd.epm.epdm.common.spread.domain.view.event;

import java.util.EnumMap;
import java.util.Map;

/**
 * The listeners of a page's sheet, one before and one after each action.
 */
public class SpreadEventChain {

    private final Map<EventConstant.ActionName, NotifyListener> before = new EnumMap<>(EventConstant.ActionName.class);

    private final Map<EventConstant.ActionName, NotifyListener> after = new EnumMap<>(EventConstant.ActionName.class);

    /**
     * Registering again for the same action replaces the earlier listener, since each map holds
     * one per action.
     */
    public void registerBeforeEvent(EventConstant.ActionName name, NotifyListener listener) {
        before.put(name, listener);
    }

    /**
     * Returns the listener removed, or null when none was registered.
     */
    public NotifyListener unregisterBeforeEvent(EventConstant.ActionName name) {
        return before.remove(name);
    }

    public void registerAfterEvent(EventConstant.ActionName name, NotifyListener listener) {
        after.put(name, listener);
    }

    public NotifyListener unregisterAfterEvent(EventConstant.ActionName name) {
        return after.remove(name);
    }

    public boolean containsBeforeActionName(EventConstant.ActionName name) {
        return before.containsKey(name);
    }

    public boolean containsAfterActionName(EventConstant.ActionName name) {
        return after.containsKey(name);
    }

    /**
     * Null when no listener is registered for that action on that side.
     */
    public NotifyListener getListener(boolean isBefore, EventConstant.ActionName name) {
        return isBefore ? before.get(name) : after.get(name);
    }
}
