package kd.epm.epdm.business.fieldrange;

/**
 * A dimension of the consolidation app's model in a range; whether it must be given a range.
 */
public class BcmDimension extends Item {

    private boolean mustInput;

    public BcmDimension() {
    }

    public BcmDimension(String number, String name, boolean mustInput) {
        super(number, name);
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
