// Stand-in for the host platform's container control (kd.bos): the controls in it, as metadata.json lays
// out the form ("layouts": the controls whose parent is the container).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.servicehelper.MetadataServiceHelper;

public class Container extends Control {

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        JSONArray layout = MetadataServiceHelper.section("layouts").getJSONArray(getView().getFormShowParameter().getFormId());
        for (int i = 0; layout != null && i < layout.size(); i++) {
            JSONObject item = layout.getJSONObject(i);
            if (getKey().equals(item.getString("parent"))) {
                items.add(getView().getControl(item.getString("key")));
            }
        }
        return items;
    }
}
