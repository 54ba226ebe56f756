// Stand-in for the base module's model of an app (kd.epm.epbs): a row of "epbs_model" {id, number,
// shownumber, srcappnum, name}.
package kd.epm.epbs.common.model.bean;

public class ModelBean {

    private final Long id;

    private final String showNumber;

    private String name;

    public ModelBean(Long id, String showNumber) {
        this.id = id;
        this.showNumber = showNumber;
    }

    public ModelBean(Long id, String showNumber, String name) {
        this(id, showNumber);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

    public String getShowNumber() {
        return showNumber;
    }
}
