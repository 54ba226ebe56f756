// Stand-in for the base module's element of a dynamic page holding a value of the kind "long" (kd.epm.epbs).
package kd.epm.epbs.business.page.model;

public class LongEditElement extends Element {

    @Override
    public String getType() {
        return "long";
    }
}
