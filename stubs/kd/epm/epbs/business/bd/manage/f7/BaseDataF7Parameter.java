// Stand-in for the base module's basedata F7 parameters (kd.epm.epbs): which forms a basedata F7 opens,
// as a subclass may say.
package kd.epm.epbs.business.bd.manage.f7;

import java.io.Serializable;

public class BaseDataF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;
}
