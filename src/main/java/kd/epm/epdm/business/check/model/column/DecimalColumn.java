package kd.epm.epdm.business.check.model.column;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An amount column: its scale; zero shows, and trailing zeros of the scale do not.
 */
public class DecimalColumn extends Column {

    private static final long serialVersionUID = 1L;

    private final int scale;

    DecimalColumn(String fieldKey, LocaleString caption, int scale) {
        super(fieldKey, caption, false, false);
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    public boolean isZeroShow() {
        return true;
    }

    public boolean isNoDisplayScaleZero() {
        return true;
    }
}
