// Stand-in for the host platform's multi-basedata field editor (kd.bos): a basedata editor of several values.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
