package kd.epm.epdm.formplugin.balance;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 余额计算
 *
 */
public class EPMLBalanceComputePlugin extends AbstractBaseListPlugin implements ClickListener, BeforeF7SelectListener {
}
