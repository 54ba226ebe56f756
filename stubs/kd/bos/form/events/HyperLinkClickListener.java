// Stand-in for the host platform's hyperlink listener (kd.bos).
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
