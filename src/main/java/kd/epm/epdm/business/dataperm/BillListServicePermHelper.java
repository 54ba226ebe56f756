package kd.epm.epdm.business.dataperm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;

/**
 * Data permissions of data models, rows of epdm_dataperm {user, datamodel, field, values}: with
 * values, the user sees only rows whose field holds one of them; without, the user may not see the
 * field. A user of 0 means every user. A list of an entity whose properties alias the model's fields
 * filters and hides by those properties.
 */
public class BillListServicePermHelper {

    public static final String PERM_ENTITY = "epdm_dataperm";

    private interface Target {
        void rowFilter(QFilter filter);

        void hiddenField(String field);
    }

    /** The list property of a model field: the property of the entity aliased to it, else the field itself. */
    private static String property(String entityName, String field) {
        if (entityName != null) {
            for (IDataEntityProperty property : MetadataServiceHelper.getDataEntityType(entityName).getProperties()) {
                if (field.equals(property.getAlias())) {
                    return property.getName();
                }
            }
        }
        return field;
    }

    private static void apply(Long datamodelId, String entityName, Target target) {
        QFilter mine = new QFilter("datamodel", "=", datamodelId)
                .and(new QFilter("user", "=", RequestContext.get().getCurrUserId()).or(new QFilter("user", "=", 0L)));
        for (DynamicObject rule : QueryServiceHelper.query(PERM_ENTITY, "field,values", mine.toArray())) {
            Object values = rule.get("values");
            if (values instanceof Collection && !((Collection<?>) values).isEmpty()) {
                target.rowFilter(new QFilter(property(entityName, rule.getString("field")), "in", values));
            } else {
                target.hiddenField(property(entityName, rule.getString("field")));
            }
        }
    }

    public static void setPermQfilter(QueryBillListService service, DataModelPresetEnum model) {
        setPermQfilter(service, model.getId(), model.getEntity());
    }

    public static void setPermQfilter(QueryBillListService service, Long datamodelId) {
        setPermQfilter(service, datamodelId, null);
    }

    private static void setPermQfilter(QueryBillListService service, Long datamodelId, String entityName) {
        apply(datamodelId, entityName, new Target() {
            public void rowFilter(QFilter filter) {
                service.addPermFilter(filter);
            }

            public void hiddenField(String field) {
                service.addNoPermField(field);
            }
        });
    }

    public static void setPermQfilterExportConfirm(ExportBillListService service, DataModelPresetEnum model) {
        setPermQfilterExportConfirm(service, model.getId(), model.getEntity());
    }

    public static void setPermQfilterExportConfirm(ExportBillListService service, Long datamodelId, String entityName) {
        apply(datamodelId, entityName, new Target() {
            public void rowFilter(QFilter filter) {
                service.addPermFilter(filter);
            }

            public void hiddenField(String field) {
                service.addNoPermField(field);
            }
        });
    }

    /** The fields of the data model the user may not see. */
    static Set<String> noPermFields(Long datamodelId) {
        Set<String> fields = new LinkedHashSet<>();
        apply(datamodelId, null, new Target() {
            public void rowFilter(QFilter filter) {
            }

            public void hiddenField(String field) {
                fields.add(field);
            }
        });
        return fields;
    }

    /** Tells the user which fields show empty for lack of permission. */
    public static void noPermFieldsTip(IFormView view, QueryBillListService service) {
        Set<String> fields = service.getNoPermFields();
        if (!fields.isEmpty()) {
            view.showTipNotification(String.format(ResManager.loadKDString("没有以下字段的查看权限，已显示为空：%s", "BillListServicePermHelper_1", "epm-epdm-business"), String.join(",", fields)));
        }
    }
}
