// Stand-in for the base module's element of a dynamic page holding a value of the kind "decimal" (kd.epm.epbs):
// whether a zero scale is shown.
package kd.epm.epbs.business.page.model;

public class DecimalEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private boolean noDisplayScaleZero;

    @Override
    public String getType() {
        return "decimal";
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }
}
