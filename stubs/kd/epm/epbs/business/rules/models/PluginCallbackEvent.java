// Stand-in for the base module's message to a page's front-end component (kd.epm.epbs): its type and data.
package kd.epm.epbs.business.rules.models;

public class PluginCallbackEvent {

    private final String type;

    private final Object data;

    public PluginCallbackEvent(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
