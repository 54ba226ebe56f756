// Stand-in for the base module's data engine start (kd.epm.epbs): the data engine is not part of this
// stand-in, so there is nothing to start.
package kd.epm.epbs.business.dataengine;

public class StartHelper {

    public static void testStart() {
    }
}
