// Stand-in for the host platform's licence check result (kd.bos).
package kd.bos.license.api;

public class LicenseCheckResult {

    private final Boolean hasLicense;

    public LicenseCheckResult(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }
}
