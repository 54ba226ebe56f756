// Stand-in for the base module's column of an authorisation set (kd.epm.epbs): in a row group, the entity
// whose members a permission names, the dimension (number) and its name.
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;

public class AuthSetDetailBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long groupId;

    private final String entityNumber;

    private final String dimNumber;

    private final String name;

    public AuthSetDetailBean(Long groupId, String entityNumber, String dimNumber, String name) {
        this.groupId = groupId;
        this.entityNumber = entityNumber;
        this.dimNumber = dimNumber;
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + "(" + entityNumber + ")";
    }
}
