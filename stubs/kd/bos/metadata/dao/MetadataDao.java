// Stand-in for the host platform's metadata store (kd.bos): the runtime metadata of a form, its
// controls as metadata.json lays them out ("layouts": {form: [{key, type, parent, name, width, visible,
// hidden, textalign}]}: type EntryAp, EntryFieldAp, EntryFieldGroupAp, ..., parent the key of the control
// it sits in; visible the statuses it shows in, "init,new,edit,view" unless given), and of its entity.
// The id of a form's or entity's metadata is its number.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldContainerAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** A fresh copy of the runtime metadata of the id. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            return new EntityMetadata(id);
        }
        FormMetadata form = new FormMetadata(id);
        JSONArray layout = MetadataServiceHelper.section("layouts").getJSONArray(id);
        for (int i = 0; layout != null && i < layout.size(); i++) {
            JSONObject item = layout.getJSONObject(i);
            ControlAp<?> control = control(item.getString("type"));
            control.setKey(item.getString("key"));
            control.setId(item.getString("key"));
            control.setParentId(item.getString("parent"));
            control.setName(new LocaleString(item.getString("name")));
            control.setTextAlign(item.getString("textalign"));
            control.setWidth(item.getString("width") == null ? null : new LocaleString(item.getString("width")));
            control.setHidden(item.getBooleanValue("hidden"));
            control.setVisible(item.getString("visible") == null ? "init,new,edit,view" : item.getString("visible"));
            form.getItems().add(control);
        }
        // a group's columns are its items too
        for (ControlAp<?> control : form.getItems()) {
            if (control instanceof EntryFieldGroupAp) {
                form.getItems().stream().filter(child -> control.getId().equals(child.getParentId()))
                        .forEach(((EntryFieldGroupAp) control).getItems()::add);
            }
        }
        return form;
    }

    private static ControlAp<?> control(String type) {
        switch (type == null ? "" : type) {
            case "EntryAp":
                return new EntryAp();
            case "EntryFieldAp":
                return new EntryFieldAp();
            case "EntryFieldGroupAp":
                return new EntryFieldGroupAp();
            case "EntryFieldContainerAp":
                return new EntryFieldContainerAp();
            case "OperationColumnAp":
                return new OperationColumnAp();
            case "FlexPanelAp":
                return new FlexPanelAp();
            default:
                return new FieldAp();
        }
    }
}
