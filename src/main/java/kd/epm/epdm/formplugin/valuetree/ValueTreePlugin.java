/*
 * Adds nothing of its own to AbstractBasePlugIn, so every behaviour is inherited.
 */
package kd.epm.epdm.formplugin.valuetree;

import kd.bos.base.AbstractBasePlugIn;

public class ValueTreePlugin extends AbstractBasePlugIn {

}
