// Stand-in for the base module's data request of the data management app (kd.epm.epbs): a text made a
// valid column name (letters, digits and "_"; any other character becomes "_").
package kd.epm.epbs.business.mservice;

public class EPDMDataRequest {

    public String validityContent(String content) {
        return content == null ? "" : content.replaceAll("[^A-Za-z0-9_]", "_");
    }
}
