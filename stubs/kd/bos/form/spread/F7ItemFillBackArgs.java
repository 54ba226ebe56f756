// Stand-in for the host platform's spreadsheet F7 fill-back (kd.bos): a member picked in a cell's
// selection list, its id and name.
package kd.bos.form.spread;

public class F7ItemFillBackArgs {

    private final int r;

    private final int c;

    private final Object id;

    private final String name;

    public F7ItemFillBackArgs(int r, int c, Object id, String name) {
        this.r = r;
        this.c = c;
        this.id = id;
        this.name = name;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
