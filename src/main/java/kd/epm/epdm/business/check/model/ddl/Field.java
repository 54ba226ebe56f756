/*
 * A bean for one field definition of a scenario, filled through setters; besides the key and texts
 * it holds an optional reference description and who created the field and when.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A field of a scenario's voucher or balance model (a row of epml_checkscenario.fields): its key, label,
 * description, data type, what it refers to, and whether it is preset.
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it can be null, unlike a primitive id.
     */
    private Long pkId;

    private String field;

    private String label;

    /**
     * A LocaleString holds text per language, unlike the plain label.
     */
    private LocaleString content;

    /**
     * Kept as a plain string and not checked against any set of types here.
     */
    private String dataType;

    private String remark;

    private RefFieldInfo refFieldInfo;

    private boolean preset;

    /**
     * Typed Object, so any value can be stored and callers must cast it.
     */
    private Object creater;

    /**
     * The same Date instance is stored and returned, so changing it outside changes this field
     * too.
     */
    private Date createtime;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /** What the field refers to, or null. */
    public RefFieldInfo getRefFieldInfo() {
        return refFieldInfo;
    }

    public void setRefFieldInfo(RefFieldInfo refFieldInfo) {
        this.refFieldInfo = refFieldInfo;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public Object getCreater() {
        return creater;
    }

    public void setCreater(Object creater) {
        this.creater = creater;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }
}
