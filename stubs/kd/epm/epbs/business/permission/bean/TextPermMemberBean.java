// Stand-in for the base module's permission given as text (kd.epm.epbs): its type, its place and the text.
package kd.epm.epbs.business.permission.bean;

public class TextPermMemberBean extends PermMemberBean {

    private static final long serialVersionUID = 1L;

    private int seq;

    private String type;

    private String text;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
