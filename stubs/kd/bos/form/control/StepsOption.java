// Stand-in for the host platform's step of a wizard (kd.bos): its title and status.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class StepsOption {

    private LocaleString title;

    private String status;

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return title + " " + status;
    }
}
