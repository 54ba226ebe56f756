// Stand-in for the host platform's user setting of a page (kd.bos): its text (JSON), empty when none.
package kd.bos.entity.userconfig;

public class UserConfig {

    private String setting;

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }
}
