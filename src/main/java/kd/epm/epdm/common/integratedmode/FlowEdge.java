package kd.epm.epdm.common.integratedmode;

/** An edge of an integrated model's flow: the node "source" feeds the node "target". */
public class FlowEdge {

    private String source;
    private String target;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
