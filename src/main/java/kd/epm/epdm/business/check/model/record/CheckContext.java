package kd.epm.epdm.business.check.model.record;

import kd.epm.epdm.business.check.model.scene.SceneInfo;

/**
 * What a page of a check record works in: its scenario and check template.
 */
public class CheckContext {

    private SceneInfo sceneInfo;

    private CheckTmpl checkTmpl;

    public SceneInfo getSceneInfo() {
        return sceneInfo;
    }

    public void setSceneInfo(SceneInfo sceneInfo) {
        this.sceneInfo = sceneInfo;
    }

    public CheckTmpl getCheckTmpl() {
        return checkTmpl;
    }

    public void setCheckTmpl(CheckTmpl checkTmpl) {
        this.checkTmpl = checkTmpl;
    }
}
