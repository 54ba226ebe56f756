// Stand-in for the base module's model helper of the database layer (kd.epm.epbs): a column label fit to
// follow "as" in SQL.
package kd.epm.epbs.common.database;

public class ModelUtils {

    /** The label with every character but letters (of any script), digits and "_" dropped; one starting with a digit gets "_" before it. */
    public static String validityASLabel(String label) {
        String valid = label.replaceAll("[^\\p{L}\\p{N}_]", "");
        return !valid.isEmpty() && Character.isDigit(valid.charAt(0)) ? "_" + valid : valid;
    }
}
