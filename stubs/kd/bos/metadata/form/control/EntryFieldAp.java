// Stand-in for the host platform's entry column metadata (kd.bos).
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
