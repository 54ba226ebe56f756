package kd.epm.epdm.business.di.service;

/**
 * The reader of a scheme's run rows, of a scheme reading a source or writing a target alike.
 */
public class DIDataQueryFactory {

    private static final DIDataQueryService SERVICE = new DIDataQueryService();

    public static DIDataQueryService getDataQueryService(String isSrc) {
        return SERVICE;
    }
}
