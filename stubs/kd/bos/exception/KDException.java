// Stand-in for the host platform's exception base (kd.bos).
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
