/*
 * Inherits all behaviour from AbstractTreeBillPlugin; it declares no members.
 */
package kd.epm.epdm.formplugin.datasourse;

import kd.epm.epdm.formplugin.AbstractTreeBillPlugin;

public class MultiDsTreeBillListPlugin extends AbstractTreeBillPlugin {

}
