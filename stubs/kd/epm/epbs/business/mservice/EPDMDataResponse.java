// Stand-in for the base module's data answer (kd.epm.epbs): a status code (200 is success) with its
// message, the data, and for a page of data the total count.
package kd.epm.epbs.business.mservice;

public class EPDMDataResponse<T> {

    private final int code;

    private final String message;

    private final T data;

    private final Pager pager;

    public EPDMDataResponse(T data, int total) {
        this(200, null, data, new Pager(total));
    }

    private EPDMDataResponse(int code, String message, T data, Pager pager) {
        this.code = code;
        this.message = message;
        this.data = data;
        this.pager = pager;
    }

    /** A successful answer with its data. */
    public static <T> EPDMDataResponse<T> success(T data) {
        return new EPDMDataResponse<>(200, null, data, null);
    }

    /** A failed answer: its code and why. */
    public static <T> EPDMDataResponse<T> fail(int code, String message) {
        return new EPDMDataResponse<>(code, message, null, null);
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == 200;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public Pager getPager() {
        return pager;
    }

    /** The paging of an answer: how many rows there are in all. */
    public static class Pager {

        private final int total;

        public Pager(int total) {
            this.total = total;
        }

        public int getTotal() {
            return total;
        }
    }
}
