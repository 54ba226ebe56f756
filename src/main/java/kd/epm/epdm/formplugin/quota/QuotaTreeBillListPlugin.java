package kd.epm.epdm.formplugin.quota;

import kd.epm.epdm.formplugin.AbstractTreeBillPlugin;

/**
 * Quota tree-and-bill list that takes all its behaviour from AbstractTreeBillPlugin and adds
 * nothing.
 */
public class QuotaTreeBillListPlugin extends AbstractTreeBillPlugin {

}
