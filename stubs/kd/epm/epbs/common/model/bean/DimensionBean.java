// Stand-in for the base module's dimension of a model (kd.epm.epbs): a row of "epbs_dimension".
package kd.epm.epbs.common.model.bean;

public class DimensionBean extends BaseBean {

    public DimensionBean(Long id, String number, String name) {
        super(id, number, name);
    }
}
