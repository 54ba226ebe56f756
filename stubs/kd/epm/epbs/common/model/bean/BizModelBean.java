// Stand-in for the base module's business model of a model (kd.epm.epbs): a row of "epbs_bizmodel"
// {id, model, number, datamodel (the data model that holds its data)}.
package kd.epm.epbs.common.model.bean;

public class BizModelBean {

    private final Long id;

    private final String number;

    private final Long dataModelId;

    public BizModelBean(Long id, String number, Long dataModelId) {
        this.id = id;
        this.number = number;
        this.dataModelId = dataModelId;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getDataModelId() {
        return dataModelId;
    }
}
