// Stand-in for the host platform's message box answers (kd.bos).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
