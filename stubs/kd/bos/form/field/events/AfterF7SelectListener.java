// Stand-in for the host platform's listener after a basedata F7 selection (kd.bos).
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent event);
}
