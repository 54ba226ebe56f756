// Stand-in for the base module's database error (kd.epm.epbs): a check of a table refused.
package kd.epm.epbs.common.database;

public class EpbsDBException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EpbsDBException(String message) {
        super(message);
    }
}
