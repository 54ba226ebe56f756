// Stand-in for the base module's element of a dynamic page holding a value of the kind "int" (kd.epm.epbs).
package kd.epm.epbs.business.page.model;

public class IntegerEditElement extends Element {

    private static final long serialVersionUID = 1L;

    @Override
    public String getType() {
        return "int";
    }
}
