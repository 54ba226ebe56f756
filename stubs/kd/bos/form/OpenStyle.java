// Stand-in for the host platform's form open style (kd.bos): how a form shows, in which container, how big.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    private String targetKey;

    private String width;

    private String height;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setSize(String width, String height) {
        this.width = width;
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    /** The size given as an inline style. */
    public void setInlineStyleCss(StyleCss css) {
        setSize(css.getWidth(), css.getHeight());
    }
}
