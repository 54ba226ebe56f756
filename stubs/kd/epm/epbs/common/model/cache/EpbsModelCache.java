// Stand-in for the base module's cache of a model (kd.epm.epbs): the model, its business models and dimensions.
package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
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

    /** The dimension of the model (a row of "epbs_dimension" {model, number, name}), or null. */
    public DimensionBean getDimensionById(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_dimension", "id,number,name", new QFilter("id", "=", id).and("model", "=", model.getId()).toArray());
        return row == null ? null : new DimensionBean(row.getLong("id"), row.getString("number"), row.getString("name"));
    }

    /** The dimensions of the model. */
    public List<DimensionBean> getDimensionCollection() {
        List<DimensionBean> dimensions = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_dimension", "id,number,name", new QFilter("model", "=", model.getId()).toArray())) {
            dimensions.add(new DimensionBean(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return dimensions;
    }

    private BizModelBean bizModel(QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_bizmodel", "id,number,datamodel", filter.and("model", "=", model.getId()).toArray());
        return row == null ? null : new BizModelBean(row.getLong("id"), row.getString("number"), row.getLong("datamodel"));
    }
}
