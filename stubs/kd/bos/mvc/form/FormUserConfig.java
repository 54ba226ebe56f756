// Stand-in for the host platform's user settings of a page (kd.bos): the signed-in user's, from the
// user settings service.
package kd.bos.mvc.form;

import kd.bos.context.RequestContext;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.form.IFormUserConfig;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class FormUserConfig implements IFormUserConfig {

    @Override
    public UserConfig loadUserConfig(String key) {
        UserConfig config = new UserConfig();
        config.setSetting(UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), key));
        return config;
    }
}
