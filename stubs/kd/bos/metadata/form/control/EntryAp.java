// Stand-in for the host platform's entry grid metadata (kd.bos).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
}
