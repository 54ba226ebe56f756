package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A data model chosen as a target or source: its id, its kind (a data structure of a multi-dimensional
 * model, "olap", or a data table, "table") and base type, the fields chosen of it (with their names once
 * built), and the business model (data set or data subject) of its system, when it has one.
 */
public class ModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modeltype;

    private String modelbasetype;

    private final long modelid;

    private MDModel mdModel;

    private List<String> fields = new ArrayList<>();

    private List<FieldInfo> fieldInfos = new ArrayList<>();

    public ModelInfo(long modelid, MDModel mdModel) {
        this.modelid = modelid;
        this.mdModel = mdModel;
    }

    public ModelInfo(String modeltype, long modelid, List<String> fields) {
        this.modeltype = modeltype;
        this.modelid = modelid;
        this.fields = fields == null ? new ArrayList<>() : fields;
    }

    public long getModelid() {
        return modelid;
    }

    public MDModel getMdModel() {
        return mdModel;
    }

    public void setMdModel(MDModel mdModel) {
        this.mdModel = mdModel;
    }

    public String getModeltype() {
        return modeltype;
    }

    public String getModelbasetype() {
        return modelbasetype;
    }

    public void setModelbasetype(String modelbasetype) {
        this.modelbasetype = modelbasetype;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    /** The chosen fields with their names, once built. */
    public List<FieldInfo> getFieldInfos() {
        return fieldInfos;
    }

    public void setFieldInfos(List<FieldInfo> fieldInfos) {
        this.fieldInfos = fieldInfos;
    }
}
