// Stand-in for the base module's element of a dynamic page holding a value of the kind "text" (kd.epm.epbs).
package kd.epm.epbs.business.page.model;

public class TextEditElement extends Element {

    @Override
    public String getType() {
        return "text";
    }
}
