// Stand-in for the base module's cache of a model (kd.epm.epbs): the model and its business models.
package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.ModelBean;

public class EpbsModelCache {

    private final ModelBean model;

    EpbsModelCache(ModelBean model) {
        this.model = model;
    }

    public Object getModel() {
        return model;
    }

    public BizModelBean getBizModelById(Long id) {
        return bizModel(new QFilter("id", "=", id));
    }

    public BizModelBean getBizModelByNum(String number) {
        return bizModel(new QFilter("number", "=", number));
    }

    private BizModelBean bizModel(QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_bizmodel", "id,number,datamodel", filter.and("model", "=", model.getId()).toArray());
        return row == null ? null : new BizModelBean(row.getLong("id"), row.getString("number"), row.getLong("datamodel"));
    }
}
