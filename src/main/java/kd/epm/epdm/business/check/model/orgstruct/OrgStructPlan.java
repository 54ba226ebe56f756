package kd.epm.epdm.business.check.model.orgstruct;

import java.io.Serializable;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;

/**
 * An org structure plan (a row of epml_effarc_plan): the app and model (system) whose org dimension the
 * check pages show, the member map that turns periods into that system's years and periods, and the
 * target model.
 */
public class OrgStructPlan implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The plan of no row. */
    public static final OrgStructPlan EMPTY_DATA = new OrgStructPlan();

    private long id;

    private String app;

    private long model;

    private long memberMap;

    private String orgDim;

    private String orgScheme;

    private ModelInfo tarModel;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public AppTypeEnum getAppType() {
        return AppTypeEnum.getByAppNum(app);
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    /** The model (system): as getModel. */
    public long getModelId() {
        return model;
    }

    /** The org dimension: as getOrgDim. */
    public String getOrgDimNumber() {
        return orgDim;
    }

    /** The org scheme (a view of the org dimension) the plan shows. */
    public String getOrgSchemeNumber() {
        return orgScheme;
    }

    public void setOrgScheme(String orgScheme) {
        this.orgScheme = orgScheme;
    }

    public long getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(long memberMap) {
        this.memberMap = memberMap;
    }

    public String getOrgDim() {
        return orgDim;
    }

    public void setOrgDim(String orgDim) {
        this.orgDim = orgDim;
    }

    /** The target model, or null when the plan has none. */
    public ModelInfo getTarModel() {
        return tarModel;
    }

    public void setTarModel(ModelInfo tarModel) {
        this.tarModel = tarModel;
    }
}
