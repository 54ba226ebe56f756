// Stand-in for the host platform's entry grid metadata (kd.bos): whether the grid shows a row number column.
package kd.bos.metadata.form.control;

import java.io.Serializable;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean showSeq;

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }
}
