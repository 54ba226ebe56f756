// Stand-in for the base module's tabs of a data role's permission of a business (kd.epm.epbs): under a
// first-level tab ("tab_biz", "tab_refmodel"), a tab per row group of the business's authorisation set
// (rows of epbs_authset {model, biz, details: [{entitynumber, dimnumber, name}]}), keyed by the first-level
// tab's kind and the group ("biz_9001"); its rows are the role's (epbs_dataroleperm {role, groupid, rows:
// the rows serialized}).
package kd.epm.epbs.business.permission.authset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class TabManagerHelper {

    private final long modelId;

    private final String bizEntity;

    private final long roleId;

    public TabManagerHelper(long modelId, String bizEntity, long roleId) {
        this.modelId = modelId;
        this.bizEntity = bizEntity;
        this.roleId = roleId;
    }

    /** The tabs under the first-level tab, read afresh (nothing is kept in the page cache here). */
    public TabManager<TabInfo<TabManagerBean>> getTabManager(IPageCache cache, String firstLevelTab) {
        TabManager<TabInfo<TabManagerBean>> manager = new TabManager<>();
        String kind = firstLevelTab.substring(firstLevelTab.indexOf('_') + 1);
        int authType = "refmodel".equals(kind) ? AuthTypeEnum.REF_MODEL.getType() : AuthTypeEnum.BIZ.getType();
        for (DynamicObject set : QueryServiceHelper.query("epbs_authset", "id,details", new QFilter("model", "=", modelId).and("biz", "=", bizEntity).toArray(), "id")) {
            AuthSetRowBean group = new AuthSetRowBean(set.getLong("id"));
            for (Object item : set.get("details") instanceof List ? (List<?>) set.get("details") : new ArrayList<>()) {
                Map<?, ?> detail = (Map<?, ?>) item;
                group.getDetails().add(new AuthSetDetailBean(group.getGroupId(), (String) detail.get("entitynumber"), (String) detail.get("dimnumber"), (String) detail.get("name")));
            }
            TabManagerBean bean = new TabManagerBean(authType, group);
            DynamicObject stored = QueryServiceHelper.queryOne("epbs_dataroleperm", "rows", new QFilter("role", "=", roleId).and("groupid", "=", group.getGroupId()).toArray());
            if (stored != null) {
                List<TabRowBean> rows = ObjectSerialUtil.deSerializedBytes(stored.getString("rows"));
                rows.forEach(bean::addTabRowBean);
            }
            manager.getTabs().add(new TabInfo<>(kind + "_" + group.getGroupId(), bean));
        }
        return manager;
    }
}
