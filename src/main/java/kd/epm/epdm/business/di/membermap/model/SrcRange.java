package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A source range of a member map (a row of epdm_disrcrange): a folder of the preset ones, the public
 * range, or a source model with the fields whose members map; its node in the tree of the map, and the
 * group of the ranges it is a version of.
 */
public class SrcRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long parent = 0L;

    private Long membermap;

    private String number;

    private String name;

    private String label;

    private String type;

    private boolean ispreset;

    private boolean isfolder;

    private Long versionGroup;

    private ModelInfo srcmodel;

    private String srcFields = "";

    private String text;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public Long getMembermap() {
        return membermap;
    }

    public void setMembermap(Long membermap) {
        this.membermap = membermap;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The type of mapping (DimMappTypeEnum's code). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIspreset() {
        return ispreset;
    }

    public void setIspreset(boolean ispreset) {
        this.ispreset = ispreset;
    }

    public boolean getIsfolder() {
        return isfolder;
    }

    public void setIsfolder(boolean isfolder) {
        this.isfolder = isfolder;
    }

    public Long getVersionGroup() {
        return versionGroup;
    }

    public void setVersionGroup(Long versionGroup) {
        this.versionGroup = versionGroup;
    }

    public ModelInfo getSrcmodel() {
        return srcmodel;
    }

    public void setSrcmodel(ModelInfo srcmodel) {
        this.srcmodel = srcmodel;
    }

    /** The source fields, joined by ",". */
    public String getSrcFields() {
        return srcFields;
    }

    public void setSrcFields(String srcFields) {
        this.srcFields = srcFields;
    }

    /** The source fields, one by one. */
    public List<String> getSrcfield() {
        List<String> fields = new ArrayList<>();
        for (String field : srcFields == null ? new String[0] : srcFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    /** The text of its node in the tree. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "SrcRange{id=" + id + ", parent=" + parent + ", membermap=" + membermap + ", number=" + number + ", srcmodel="
                + (srcmodel == null ? null : srcmodel.getModelid()) + ", srcfields=" + srcFields + ", text=" + text + "}";
    }
}
