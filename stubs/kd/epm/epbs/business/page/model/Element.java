// Stand-in for the base module's element of a dynamic page (kd.epm.epbs): a field of a key (its sign) and a
// caption, with a default value and a font size; its kind says what it holds.
package kd.epm.epbs.business.page.model;

import java.io.Serializable;

public class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private String caption;

    private String defaultValue;

    private int fontSize;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The key of the element's field. */
    public String getSign() {
        return key;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /** What the element holds (text, number, time, yes or no). */
    public String getType() {
        return "text";
    }
}
