/*
 * Adds nothing of its own to AbstractTreeBillPlugin, so every behaviour is inherited.
 */
package kd.epm.epdm.formplugin.valuetree;

import kd.epm.epdm.formplugin.AbstractTreeBillPlugin;

public class ValueTreeBillListPlugin extends AbstractTreeBillPlugin {


}
