// Stand-in for the host platform's app home page plug-in (kd.bos): when the page is created it draws
// the app's navigation from the stored menus of "bos_devp_appmenu" ({id, name, appid}); the menus
// drawn are reported as the metadata of the "navigation" control.
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BizAppHomePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        JSONArray menus = new JSONArray();
        QFilter app = new QFilter("appid", "=", getView().getFormShowParameter().getAppId());
        for (Map<String, Object> row : MemoryStore.select("bos_devp_appmenu", app.toArray(), null)) {
            JSONObject menu = new JSONObject();
            menu.put("id", String.valueOf(row.get("id")));
            menu.put("name", row.get("name"));
            menus.add(menu);
        }
        renderNavigation(menus, new JSONArray());
    }

    public void renderNavigation(JSONArray menuArray, JSONArray qingArray) {
        Map<String, Object> navigation = new HashMap<>();
        navigation.put("menus", menuArray);
        getView().updateControlMetadata("navigation", navigation);
    }
}
