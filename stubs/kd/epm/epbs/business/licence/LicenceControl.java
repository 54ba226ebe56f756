// Stand-in for the base module's licence control (kd.epm.epbs): no licence server answers here, so no
// licence of any version is held.
package kd.epm.epbs.business.licence;

public class LicenceControl {

    public static boolean checkLicenseVersion(String version) {
        return false;
    }
}
