// Stand-in for the base module's ER model of an app's data tables (kd.epm.epbs): the app and form a change
// of tables is made for; each table made or changed is reported to it (a line).
package kd.epm.epbs.business.mservice;

import kd.bos.runner.HostLog;

public class DataModelMsErHelper {

    private String appNum;

    private String formId;

    public void init(String appNum, String formId) {
        this.appNum = appNum;
        this.formId = formId;
    }

    public void tableChanged(String table) {
        HostLog.add("ER model of " + appNum + " (" + formId + "): table " + table);
    }
}
