package kd.epm.epdm.common.integratedmode;

/** A message from the plug-in to the flow designer's front end: its type and data. */
public class EpdmPluginCallbackEvent<T> {

    private final String type;
    private final T data;

    public EpdmPluginCallbackEvent(String type, T data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public T getData() {
        return data;
    }
}
