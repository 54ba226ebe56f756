// Stand-in for the base module's data model types (kd.epm.epbs): the number a data model's "type" holds
// (a data table, a data structure of a model, a data entity, a view defined by SQL, a combination of
// models), its name and the form that edits a model of the type.
package kd.epm.epbs.common.enums.epdm;

import kd.bos.dataentity.resource.ResManager;

public enum ResourceTypeEnum {
    DataTable("DataModel.Table", "数据表", "iscx_datatable_editor"),
    DataStruct("datastruct", "数据结构", "iscx_datastruct_editor"),
    DataEntity("dataentity", "数据实体", "iscx_dataentity_editor"),
    DataView("DataModel.Query", "数据视图", "iscx_dataview_editor"),
    DataComb("datacomb", "数据组合", "epdm_im_design");

    private final String number;

    private final String name;

    private final String editFormId;

    ResourceTypeEnum(String number, String name, String editFormId) {
        this.number = number;
        this.name = name;
        this.editFormId = editFormId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ResourceTypeEnum_" + ordinal(), "epm-epbs-common");
    }

    public String getEditFormId() {
        return editFormId;
    }

    /** The type of the number, or null. */
    public static ResourceTypeEnum get(String number) {
        for (ResourceTypeEnum type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
