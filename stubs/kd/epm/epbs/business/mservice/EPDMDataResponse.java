// Stand-in for the base module's paged data answer (kd.epm.epbs): a page of data and the total count.
package kd.epm.epbs.business.mservice;

public class EPDMDataResponse<T> {

    private final T data;

    private final Pager pager;

    public EPDMDataResponse(T data, int total) {
        this.data = data;
        this.pager = new Pager(total);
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
