// Stand-in for the host platform's operation column of an entry grid metadata (kd.bos).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class OperationColumnAp extends ControlAp<OperationColumnAp> {
}
