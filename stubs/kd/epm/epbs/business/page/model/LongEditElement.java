// Stand-in for the base module's element of a dynamic page holding a value of the kind "long" (kd.epm.epbs).
package kd.epm.epbs.business.page.model;

public class LongEditElement extends Element {

    private static final long serialVersionUID = 1L;

    @Override
    public String getType() {
        return "long";
    }
}
