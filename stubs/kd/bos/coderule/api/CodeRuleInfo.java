// Stand-in for the host platform's code rule (kd.bos): a prefix and a serial number of a given length.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final Object id;

    private final String prefix;

    private final int length;

    public CodeRuleInfo(Object id, String prefix, int length) {
        this.id = id;
        this.prefix = prefix;
        this.length = length;
    }

    public Object getId() {
        return id;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getLength() {
        return length;
    }
}
