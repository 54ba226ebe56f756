package kd.epm.epdm.business.api;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.AppOpenApiError;

/**
 * The open API of the apps whose multidimensional models a data source reads: the dimensions of a model
 * (epbs_model {number, srcappnum}) or of a business model of it (epbs_bizmodel {model, number}), which are
 * rows of epbs_dimension {model, bizmodel, number, name, membermodel, mddimtype}. A database link of another
 * account names it ("account"); a link without one is to this account's database.
 */
public class AppOpenApiHelper {

    private final String app;

    private AppOpenApiHelper(String app) {
        this.app = app;
    }

    /** The open API of the app (null: of no app in particular). */
    public static AppOpenApiHelper get(String app) {
        return new AppOpenApiHelper(app);
    }

    /** Whether the database link is to this account's database. */
    public boolean checkCurrentAccountId(DynamicObject link) {
        String account = link.getString("account");
        return account == null || account.isEmpty();
    }

    /**
     * The dimensions of the app's model of the number ({number, name, membermodel, id, mdDimType} each), of its
     * business model when one is given; an error when there is no such model.
     */
    public CustomApiResult<Object> queryDims(String appNum, String modelNum, String bizModelNum, DynamicObject link) {
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "id", new QFilter("number", "=", modelNum).and("srcappnum", "=", appNum).toArray());
        if (model == null) {
            return CustomApiResult.fail(AppOpenApiError.MODEL_NOT_EXIST.getCode(),
                    String.format(ResManager.loadKDString("%1$s中不存在体系%2$s。", "AppOpenApiHelper_1", "epm-epdm-business"), appName(appNum), modelNum));
        }
        QFilter filter = new QFilter("model", "=", model.getLong("id"));
        if (bizModelNum != null && !bizModelNum.isEmpty()) {
            DynamicObject bizModel = QueryServiceHelper.queryOne("epbs_bizmodel", "id", new QFilter("model", "=", model.getLong("id")).and("number", "=", bizModelNum).toArray());
            if (bizModel == null) {
                return CustomApiResult.fail(AppOpenApiError.BIZMODEL_NOT_EXIST.getCode(),
                        String.format(ResManager.loadKDString("体系%1$s中不存在多维模型%2$s。", "AppOpenApiHelper_2", "epm-epdm-business"), modelNum, bizModelNum));
            }
            filter.and("bizmodel", "=", bizModel.getLong("id"));
        }
        ArrayList<HashMap<String, Object>> dims = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_dimension", "id,number,name,membermodel,mddimtype", filter.toArray(), "id")) {
            HashMap<String, Object> dim = new HashMap<>(8);
            dim.put("id", row.getLong("id"));
            dim.put("number", row.getString("number"));
            dim.put("name", row.getString("name"));
            dim.put("membermodel", row.getString("membermodel"));
            dim.put("mdDimType", row.getString("mddimtype"));
            dims.add(dim);
        }
        return CustomApiResult.success(dims);
    }

    private String appName(String appNum) {
        AppTypeEnum type = AppTypeEnum.getByAppNum(app != null ? app : appNum);
        return type == null ? appNum : type.getDesc();
    }
}
