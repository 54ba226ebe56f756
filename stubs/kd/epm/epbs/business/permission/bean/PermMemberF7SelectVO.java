// Stand-in for the base module's member picked in a permission selection (kd.epm.epbs): its id, number,
// name and entity.
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

public class PermMemberF7SelectVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long dataId;

    private final String number;

    private final String name;

    private final String entityNumber;

    public PermMemberF7SelectVO(long dataId, String number, String name, String entityNumber) {
        this.dataId = dataId;
        this.number = number;
        this.name = name;
        this.entityNumber = entityNumber;
    }

    public long getDataId() {
        return dataId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public String toString() {
        return entityNumber + ":" + number;
    }
}
