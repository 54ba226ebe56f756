package kd.epm.epdm.business.check.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.common.check.enums.CheckDiffTypeEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;

/**
 * What check records work with: the account types a kind of template checks, the account picker of a
 * scenario (its account catalog and the catalogs below), the queries of a scenario's models, and the
 * built-in difference types.
 */
public class CheckRecordHelper {

    /** Internal transactions check balance sheet and profit accounts, cash flows the cash accounts; any kind, all. */
    public static List<AccountTypeEnum> getAccountTypes(CheckTmplTypeEnum type) {
        if (type == CheckTmplTypeEnum.intr) {
            return Arrays.asList(AccountTypeEnum.asset, AccountTypeEnum.liability, AccountTypeEnum.profit);
        }
        if (type == CheckTmplTypeEnum.cash) {
            return Arrays.asList(AccountTypeEnum.cash_in, AccountTypeEnum.cash_out);
        }
        return Arrays.asList(AccountTypeEnum.values());
    }

    /** Opens the account picker: the accounts of the scenario's catalogs passing the filter. */
    public static void showAccountF7(SceneInfo scene, QFilter filter, List<Object> selectIds, boolean multi, CloseCallBack callBack, IFormView view) {
        Set<Long> catalogs = new LinkedHashSet<>();
        Set<Long> level = new LinkedHashSet<>();
        level.add(scene.getAccountObject());
        while (!level.isEmpty()) {
            catalogs.addAll(level);
            Set<Long> next = new LinkedHashSet<>();
            QueryServiceHelper.query("epml_account_catalog", "id", new QFilter("parent", "in", level).toArray()).forEach(row -> next.add(row.getLong("id")));
            next.removeAll(catalogs);
            level = next;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("epml_account");
        parameter.setMultiSelect(multi);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("catalog", "in", catalogs));
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        parameter.setCustomParam("selectedIds", selectIds);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /** A query of the scenario's model: the fields and filters given. */
    public static CheckBizModelQueryParam getCheckBizModelQueryParam(long sceneId, CheckMainModelTypeEnum type, Set<?> fields, QFilter... filters) {
        CheckBizModelQueryParam param = new CheckBizModelQueryParam(sceneId, type);
        param.setSelectFieldKeys(fields.stream().map(String::valueOf).collect(Collectors.toCollection(LinkedHashSet::new)));
        param.getFilters().addAll(Arrays.asList(filters));
        return param;
    }

    /** A new check number: the rows confirmed together share it (and are unconfirmed together by it). */
    public static String genChkNumber() {
        return "CHK" + GlobalIdUtil.genStringId();
    }

    /** Adds the built-in difference types that are not there yet. */
    public static void initDiffType() {
        for (CheckDiffTypeEnum type : CheckDiffTypeEnum.values()) {
            if (!QueryServiceHelper.exists("epml_checkdifftype", new QFilter("number", "=", type.getCode()).toArray())) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epml_checkdifftype");
                row.set("number", type.getCode());
                row.set("name", type.getName().loadKDString());
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
    }
}
