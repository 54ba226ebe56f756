// Stand-in for the base module's F7 parameters (kd.epm.epbs): what a selection list of a model's data
// is limited to.
package kd.epm.epbs.business.bd;

import java.io.Serializable;

public class F7ParamContext implements Serializable {

    private static final long serialVersionUID = 1L;
}
