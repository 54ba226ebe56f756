// Stand-in for the host platform's ways of showing a form (kd.bos).
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
