// Stand-in for the host platform's F7 listener (kd.bos).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
