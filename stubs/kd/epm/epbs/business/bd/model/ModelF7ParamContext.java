// Stand-in for the base module's model F7 parameters (kd.epm.epbs): the app the model list is for and
// the apps whose models it offers (rows of "epbs_model" {number, name, srcappnum}).
package kd.epm.epbs.business.bd.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelF7ParamContext extends F7ParamContext {

    private static final long serialVersionUID = 1L;

    private String srcAppNum;

    private List<AppTypeEnum> queryAppTypes = new ArrayList<>();

    public void setSrcAppNum(String srcAppNum) {
        this.srcAppNum = srcAppNum;
    }

    public AppTypeEnum getSrcAppType() {
        return AppTypeEnum.getByAppNum(srcAppNum);
    }

    public void setQueryAppTypes(List<AppTypeEnum> queryAppTypes) {
        this.queryAppTypes = queryAppTypes;
    }

    /** The models of the apps queried. */
    public QFilter genQFilter() {
        return new QFilter("srcappnum", "in", queryAppTypes.stream().map(AppTypeEnum::getAppNum).collect(Collectors.toList()));
    }
}
