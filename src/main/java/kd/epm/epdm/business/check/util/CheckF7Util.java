package kd.epm.epdm.business.check.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.f7.DimParamter;
import kd.epm.epdm.business.check.model.f7.MultiDimF7Result;
import kd.epm.epdm.business.check.model.f7.MutiDimF7Parameter;
import kd.epm.epdm.business.check.model.f7.RefFieldF7Parameter;
import kd.epm.epdm.business.check.model.f7.RefFieldF7Result;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;

/**
 * The members of a scenario's fields: the org fields (org, counterparty) take the members of the org
 * structure plan's system (rows of epbs_member); a field that refers to an entity takes its rows, by the
 * referred field (number unless set).
 */
public class CheckF7Util {

    private static final String MEMBER = "epbs_member";

    /** Where the field's values are looked up: the entity and the filter of its rows, or null when nowhere. */
    private static Object[] source(long orgStructPlanId, Field field) {
        if (BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField().equals(field.getField()) || "flcp".equals(field.getField())) {
            OrgStructPlan plan = OrgStructPlanHelper.getOrgStruct(orgStructPlanId);
            return plan == null ? null : new Object[]{MEMBER, new QFilter("model", "=", plan.getModel()).and("dimension", "=", plan.getOrgDim()), "number"};
        }
        if (field.getRefFieldInfo() == null || field.getRefFieldInfo().getRef() == null) {
            return null;
        }
        String refField = field.getRefFieldInfo().getRefField();
        return new Object[]{field.getRefFieldInfo().getRef(), null, refField == null || refField.isEmpty() ? "number" : refField};
    }

    /** The name of the member of the number, or null when there is none. */
    public static String qryRefShowName(Long sceneId, Long orgStructPlanId, Field field, String number) {
        Object[] source = source(orgStructPlanId, field);
        if (source == null) {
            return null;
        }
        QFilter filter = new QFilter((String) source[2], "=", number);
        DynamicObject row = QueryServiceHelper.queryOne((String) source[0], "name",
                source[1] == null ? filter.toArray() : new QFilter[]{(QFilter) source[1], filter});
        return row == null ? null : row.getString("name");
    }

    /** In each row, the value of each basedata column becomes the name of its member. */
    public static void dealRefShowNameMulti(Long sceneId, Long orgStructPlanId, CheckCreateColumnParam param, DynamicObjectCollection rows) {
        SceneInfo scene = CheckSceneServiceHelper.loadSceneInfo(sceneId);
        for (Column column : param.getColumns().values()) {
            Field field = column.isBaseData() ? scene.getBalanceModel().getField(column.getFieldKey()) : null;
            if (field == null) {
                continue;
            }
            for (DynamicObject row : rows) {
                String number = row.getString(column.getPropertyKey());
                String name = number == null ? null : qryRefShowName(sceneId, orgStructPlanId, field, number);
                if (name != null) {
                    row.set(column.getPropertyKey(), name);
                }
            }
        }
    }

    /** Gives each member picked in the results the name of its member. */
    public static void fillMultiDimF7ResultShowName(long sceneId, long orgStructPlanId, Collection<MultiDimF7Result> results) {
        SceneInfo scene = CheckSceneServiceHelper.loadSceneInfo(sceneId);
        for (MultiDimF7Result result : results) {
            result.getDimMemSelectRangeMap().forEach((dim, member) -> {
                Field field = scene.getBalanceModel().getField(dim);
                member.setShowname(field == null ? null : qryRefShowName(sceneId, orgStructPlanId, field, member.getRefNumber()));
            });
        }
    }

    /** The members picked as one text: "dimension:member" joined by ";"; no result is null. */
    public static String toPlantString(Long sceneId, MultiDimF7Result result) {
        if (result == null) {
            return null;
        }
        SceneInfo scene = CheckSceneServiceHelper.loadSceneInfo(sceneId);
        List<String> parts = new ArrayList<>();
        result.getDimMemSelectRangeMap().forEach((dim, member) -> {
            Field field = scene.getBalanceModel().getField(dim);
            parts.add((field == null || field.getContent() == null ? dim : field.getContent().getLocaleValue()) + ":" + member.toPlantString());
        });
        return String.join(";", parts);
    }

    /** Opens the member picker of several dimensions (epml_mutidimf7) with the parameter. */
    public static void showMutiDimF7Page(IFormView view, MutiDimF7Parameter parameter, CloseCallBack callBack) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("epml_mutidimf7");
        form.setCaption(parameter.getCaption());
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setCustomParam("f7_parameter", ObjectSerialUtil.toByteSerialized(parameter));
        form.setCloseCallBack(callBack);
        view.showForm(form);
    }

    /** Opens the member picker of the field. */
    public static void openRefFieldF7(IFormView view, RefFieldF7Parameter parameter, boolean multi, CloseCallBack callBack) {
        Object[] source = source(CheckSceneServiceHelper.loadSceneInfo(parameter.getSceneId()).getOrgStructPlan(), parameter.getField());
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setCaption(parameter.getCaption());
        list.setBillFormId(source == null ? null : (String) source[0]);
        list.setMultiSelect(multi);
        list.getOpenStyle().setShowType(ShowType.Modal);
        if (source != null && source[1] != null) {
            list.getListFilterParameter().getQFilters().add((QFilter) source[1]);
        }
        if (parameter.getFilter() != null) {
            list.getListFilterParameter().getQFilters().add(parameter.getFilter());
        }
        list.setCloseCallBack(callBack);
        view.showForm(list);
    }

    /** The members the picker returned (the rows picked), each with its name. */
    public static RefFieldF7Result buildRefFieldF7Result(Long sceneId, Long orgStructPlanId, Field field, Object returnData) {
        RefFieldF7Result result = new RefFieldF7Result();
        if (returnData instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) returnData) {
                result.getParamters().add(new DimParamter(row.getNumber(), qryRefShowName(sceneId, orgStructPlanId, field, row.getNumber())));
            }
        }
        return result;
    }
}
