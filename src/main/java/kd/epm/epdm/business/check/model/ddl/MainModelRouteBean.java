package kd.epm.epdm.business.check.model.ddl;

/**
 * The route of a scenario model; EMPTYROUTE stands for a model that has none.
 */
public class MainModelRouteBean extends FormRouteBean {

    private static final long serialVersionUID = 1L;

    public static final MainModelRouteBean EMPTYROUTE = new MainModelRouteBean();

    private MainModelRouteBean() {
        super(null, null, 0L, 0L, null);
    }
}
