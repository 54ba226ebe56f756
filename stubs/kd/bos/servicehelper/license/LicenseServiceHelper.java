// Stand-in for the host platform's licence service (kd.bos). There is no licence server here, so
// every check is refused; no key, setting or date passes it.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkLicenseModules(String module) {
        return new LicenseCheckResult(false);
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false);
    }
}
