package kd.epm.epdm.business.di.membermap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;

/**
 * Member maps (rows of epdm_dimembermap) and their source ranges (rows of epdm_disrcrange {membermap,
 * srcmodel}), and what the apps of their targets offer.
 */
public class DIMemberMapHelper {

    private static final DIMemberMapHelper INSTANCE = new DIMemberMapHelper();

    public static DIMemberMapHelper get() {
        return INSTANCE;
    }

    /** The source ranges of the member map passing the filter. */
    public DynamicObject[] querySrcRangesDyns(long memberMapId, String selectFields, QFilter filter) {
        QFilter mine = new QFilter("membermap", "=", memberMapId);
        return BusinessDataServiceHelper.load("epdm_disrcrange", selectFields == null ? "id,membermap,srcmodel" : selectFields,
                filter == null ? mine.toArray() : new QFilter[]{mine, filter});
    }

    /** The apps among those given that are known. */
    public List<AppTypeEnum> getAppTypesByValidate(List<AppTypeEnum> appTypes) {
        return appTypes.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The fields of the data model (epdm_dm.fields {field, name}), those with a field key. */
    public List<FieldInfo> getDataModelFieldsNotNull(String modeltype, long modelid, String modelbasetype, MDModel mdModel) {
        List<FieldInfo> fields = new ArrayList<>();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelid, "epdm_dm");
        if (model != null) {
            for (DynamicObject field : model.getDynamicObjectCollection("fields")) {
                if (field.getString("field") != null) {
                    fields.add(new FieldInfo(field.getString("field"), field.getString("name")));
                }
            }
        }
        return fields;
    }

    /** Whether the app works on data sets. */
    public boolean isEb(String app) {
        return "eb".equals(app);
    }

    /**
     * What changing to the app offers: whether a data model can be picked, whether its fields can, and
     * the basedata of its business models (empty when none).
     */
    public Tuple<Boolean, Boolean, String> changeAppOper(String app) {
        boolean known = AppTypeEnum.getByAppNum(app) != null;
        return Tuple.create(known, known, "");
    }

    /** Gives the entity type the basedata field of a data set. */
    public void setBizmodelBasedata(MainEntityType entityType, String key) {
        entityType.addProperty(new BasedataProp(key, "eb_dataset"));
    }

    /** Gives the entity type the basedata field of a data subject. */
    public void setExtmodelBasedata(MainEntityType entityType, String key) {
        entityType.addProperty(new BasedataProp(key, "bcm_extendsmodel"));
    }
}
