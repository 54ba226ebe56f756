package kd.epm.epdm.business.check.model.scene;

import kd.epm.epbs.business.bd.F7ParamContext;

/**
 * The F7 parameters of the scenario field of the check pages: every scenario the user may pick.
 */
public class SceneF7ParamContext extends F7ParamContext {

    private static final long serialVersionUID = 1L;
}
