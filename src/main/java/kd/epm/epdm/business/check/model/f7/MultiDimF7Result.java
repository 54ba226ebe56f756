package kd.epm.epdm.business.check.model.f7;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The members picked for several dimensions, one per dimension number.
 */
public class MultiDimF7Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, DimParamter> dimMemSelectRangeMap = new LinkedHashMap<>();

    public void addSelectRangeScope(String dimNum, DimParamter paramter) {
        dimMemSelectRangeMap.put(dimNum, paramter);
    }

    /** The members picked, by dimension number. */
    public Map<String, DimParamter> getDimMemSelectRangeMap() {
        return dimMemSelectRangeMap;
    }

    /** The member picked for the dimension, or null. */
    public DimParamter getDimParamter(String dimNum) {
        return dimMemSelectRangeMap.get(dimNum);
    }

    @Override
    public String toString() {
        return dimMemSelectRangeMap.toString();
    }
}
