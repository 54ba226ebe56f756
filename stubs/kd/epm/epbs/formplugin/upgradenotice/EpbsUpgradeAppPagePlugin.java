// Stand-in for the base module's app upgrade page (kd.epm.epbs): the upgrade numbers every EPM app runs.
// The base module's own upgrades are not part of this stand-in, so the list is empty.
package kd.epm.epbs.formplugin.upgradenotice;

import java.util.ArrayList;
import java.util.List;

public class EpbsUpgradeAppPagePlugin {

    public static final List<String> upgradeRecordsCommon = new ArrayList<>();
}
