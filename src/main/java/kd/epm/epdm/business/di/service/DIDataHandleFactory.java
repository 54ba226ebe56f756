package kd.epm.epdm.business.di.service;

/**
 * The handler of a scheme's dimension mappings, of a scheme reading a source or writing a target alike.
 */
public class DIDataHandleFactory {

    private static final DIDataHandleService SERVICE = new DIDataHandleService();

    public static DIDataHandleService getDataHandleService(String isSrc) {
        return SERVICE;
    }
}
