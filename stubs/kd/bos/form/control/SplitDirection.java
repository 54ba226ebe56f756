// Stand-in for the host platform's split panel sides (kd.bos).
package kd.bos.form.control;

public enum SplitDirection {
    left, right
}
