package kd.epm.epdm.business.check.model.f7;

import java.util.ArrayList;
import java.util.List;

/**
 * The members picked in the member picker of one field.
 */
public class RefFieldF7Result {

    private final List<DimParamter> paramters = new ArrayList<>();

    public List<DimParamter> getParamters() {
        return paramters;
    }

    public boolean isEmpty() {
        return paramters.isEmpty();
    }
}
