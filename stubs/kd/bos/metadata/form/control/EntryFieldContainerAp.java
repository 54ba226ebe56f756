// Stand-in for the host platform's entry field container metadata (kd.bos).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryFieldContainerAp extends ControlAp<EntryFieldContainerAp> {
}
