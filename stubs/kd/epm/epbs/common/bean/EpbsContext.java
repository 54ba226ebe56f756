// Stand-in for the base module's message between pages (kd.epm.epbs).
package kd.epm.epbs.common.bean;

public class EpbsContext implements IContext {

    private final String opKey;

    private final Object data;

    public EpbsContext(String opKey, Object data) {
        this.opKey = opKey;
        this.data = data;
    }

    @Override
    public String getOpKey() {
        return opKey;
    }

    @Override
    public Object getData() {
        return data;
    }
}
