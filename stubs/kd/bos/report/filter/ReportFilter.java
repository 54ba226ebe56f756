// Stand-in for the host platform's report filter panel (kd.bos): its search refreshes the report list of
// the page.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.report.ReportList;

public class ReportFilter extends Control {

    public void search() {
        ((ReportList) getView().getControl("reportlistap")).refresh();
    }
}
