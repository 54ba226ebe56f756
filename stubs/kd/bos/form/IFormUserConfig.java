// Stand-in for the host platform's page service of user settings (kd.bos).
package kd.bos.form;

import kd.bos.entity.userconfig.UserConfig;

public interface IFormUserConfig {

    UserConfig loadUserConfig(String key);
}
