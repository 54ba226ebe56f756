// Stand-in for the base module's member named by a row of a data role's permission (kd.epm.epbs).
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

public abstract class PermMemberBean implements Serializable {

    private static final long serialVersionUID = 1L;
}
