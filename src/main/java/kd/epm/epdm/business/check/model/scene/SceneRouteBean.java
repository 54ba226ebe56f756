/*
 * Maps each main model type of a scenario to its form route in an EnumMap. putRoute fills the map,
 * and getRoute and the four named getters read it. A type that was never put answers
 * MainModelRouteBean.EMPTYROUTE, so callers need no null check.
 */
package kd.epm.epdm.business.check.model.scene;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * The routes of a scenario's models; a model without a route has an empty one.
 */
public class SceneRouteBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One route per type; putting a type again replaces its route.
     */
    private final Map<CheckMainModelTypeEnum, IFormRouteBean> routes = new EnumMap<>(CheckMainModelTypeEnum.class);

    public void putRoute(CheckMainModelTypeEnum type, IFormRouteBean route) {
        routes.put(type, route);
    }

    /** The route of the model, empty when it has none. */
    public IFormRouteBean getRoute(CheckMainModelTypeEnum type) {
        // getOrDefault falls back only for an absent key, so a type put with a null route reads
        // back as null.
        return routes.getOrDefault(type, MainModelRouteBean.EMPTYROUTE);
    }

    public IFormRouteBean getVoucherModelRouteBean() {
        return getRoute(CheckMainModelTypeEnum.VOURCHER);
    }

    public IFormRouteBean getBalanceModelRouteBean() {
        return getRoute(CheckMainModelTypeEnum.BALANCE);
    }

    public IFormRouteBean getCheckSumReportFormRouteBean() {
        return getRoute(CheckMainModelTypeEnum.CHECKSUM);
    }

    public IFormRouteBean getElimRouteBean() {
        return getRoute(CheckMainModelTypeEnum.ELIMINATE);
    }
}
