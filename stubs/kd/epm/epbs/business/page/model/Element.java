// Stand-in for the base module's element of a dynamic page (kd.epm.epbs): a field of a key and a caption,
// with a default value; its kind says what it holds.
package kd.epm.epbs.business.page.model;

public class Element {

    private String key;

    private String caption;

    private String defaultValue;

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

    /** What the element holds (text, number, time, yes or no). */
    public String getType() {
        return "text";
    }
}
