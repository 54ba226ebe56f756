// Stand-in for the host platform's spreadsheet look-up (kd.bos): the browser asks for the options of a
// drop-down cell.
package kd.bos.form.spread;

public class LookUpDataArgs {

    private final int r;

    private final int c;

    public LookUpDataArgs(int r, int c) {
        this.r = r;
        this.c = c;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }
}
