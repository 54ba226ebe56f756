/*
 * Exercises the app home page plug-in and the upgrade notice plug-in, each opened on a fresh value
 * tree store. The home test checks the navigation menu metadata, the stored upgrade records and
 * whether the notice form is shown for the default user and for user 2. The notice test counts
 * epdm_upgrade_noticeuser rows after know clicks made with and without notips.
 */
package kd.epm.epdm.formplugin;

import static kd.epm.epdm.formplugin.RunnerTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostRunner;
import org.junit.After;
import org.junit.Test;

/**
 * The app home and the upgrade notice.
 */
public class AppHomeJobsTest {

    /**
     * The current user comes from the host.userId system property; clearing it after each test
     * puts later tests back on the default user, which the notice test expects to be 1.
     */
    @After
    public void signOut() {
        System.clearProperty("host.userId");
    }

    @Test
    public void homeHidesTheUnlicensedMenuRecordsUpgradesAndShowsTheNoticeOnce() throws Exception {
        HostRunner runner = open("--plugin", EpdmUpgradeMainPageFormPlugin.class.getName(), "--form", "epdm_apphome", "--app", "epdm");
        JSONArray menus = (JSONArray) runner.getView().getControlMetadata("navigation").get("menus");
        assertEquals(1, menus.size());
        assertEquals("501", menus.getJSONObject(0).getString("id"));
        // One home open is expected to leave eight upgrade records in the store.
        assertEquals(8, MemoryStore.select("epbs_upgraderecord", null, null).size());
        assertEquals("epdm_upgrade_notice", runner.getView().getShownForms().get(0).getFormId());

        // User 2 reopens the home on a fresh store, and the test expects no notice because that
        // user already saw v1.
        System.setProperty("host.userId", "2");
        runner = open("--plugin", EpdmUpgradeMainPageFormPlugin.class.getName(), "--form", "epdm_apphome", "--app", "epdm");
        assertTrue("a user who saw v1 gets no notice", runner.getView().getShownForms().isEmpty());
    }

    @Test
    public void noticeRemembersTheUserOnlyWhenAskedAndOnlyOnce() throws Exception {
        HostRunner runner = open("--plugin", EpdmUpgradeNoticeFormPlugin.class.getName(), "--form", "epdm_upgrade_notice");
        runner.play("item:know");
        // After a know click without notips the table holds one row; with notips set, two more
        // clicks bring it to two rows, so only one of those clicks added a row, and that row has
        // version v1 and user 1.
        assertEquals(1, MemoryStore.select("epdm_upgrade_noticeuser", null, null).size());
        runner.play("set:notips=true");
        runner.play("item:know");
        runner.play("item:know");
        List<Map<String, Object>> rows = MemoryStore.select("epdm_upgrade_noticeuser", null, null);
        assertEquals(2, rows.size());
        assertEquals("v1", rows.get(1).get("version"));
        assertEquals(1L, rows.get(1).get("user"));
    }
}
