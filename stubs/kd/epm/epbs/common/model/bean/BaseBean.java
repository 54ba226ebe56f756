// Stand-in for the base module's bean of a row with an id, number and name (kd.epm.epbs).
package kd.epm.epbs.common.model.bean;

public class BaseBean {

    private final Long id;

    private final String number;

    private final String name;

    public BaseBean(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
