package kd.epm.epdm.business.etl.exception;

/**
 * An ETL task that cannot run as configured; its message says why.
 */
public class EtlRunException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EtlRunException(String message) {
        super(message);
    }
}
