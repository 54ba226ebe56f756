/*
 * Runs the app's pending upgrades when its home page is created, then shows an upgrade notice once
 * per user and trims the navigation menu by license. afterCreateNewData passes the app id and the
 * shared upgradeRecords list to the batch upgrade helper. It then schedules the "upgradeNotice"
 * client callback, which clientCallBack routes to showNotice. showNotice opens the notice form
 * modally unless the current user already has a row for app "epdm" with version "v1"; that row is
 * written by the notice form's plugin. renderNavigation strips hidden menu ids from the menu array
 * before the parent class renders it.
 */
package kd.epm.epdm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.epm.epbs.business.dataengine.StartHelper;
import kd.epm.epbs.business.licence.LicenceControl;
import kd.epm.epbs.common.UpgradeServiceHelper;
import kd.epm.epbs.formplugin.upgradenotice.EpbsUpgradeAppPagePlugin;

public class EpdmUpgradeMainPageFormPlugin extends BizAppHomePlugin{

    private final static String EPDM_UPGRADE_NOTICE = "epdm_upgrade_notice";

    private final static String EPDM_UPGRADE_NOTICEUSER = "epdm_upgrade_noticeuser";

    /**
     * Filled once when the class loads, with the common upgrade numbers first and this app's own
     * numbers after them; getExcuteUpgradeNumbers returns this same list instance to every caller.
     */
    private static final List<String> upgradeRecords = new ArrayList<>(8);

    static {
        upgradeRecords.addAll(EpbsUpgradeAppPagePlugin.upgradeRecordsCommon);
        upgradeRecords.add("epdm_sys_openapi_queryolapdatas");
        upgradeRecords.add("epdm_isc_database_link_20241113142617");
        upgradeRecords.add("epdm_webapi_20250412155400");
        upgradeRecords.add("epdm_selfck_upgrade");
        upgradeRecords.add("epdm_nav_large_text_upgrade");
        upgradeRecords.add("epdm_sch_schedule_20251027104624");
        upgradeRecords.add("EpdmAdminPermUpgrade");
        upgradeRecords.add("epml_caltog_upgrade");
        // Runs once at class load, after the list is filled.
        StartHelper.testStart();
    }

    public void clientCallBack(ClientCallBackEvent e) {
        if ("upgradeNotice".equals(e.getName())) {
            showNotice();
        }
    }

    private void showNotice(){
        long currentUserId = RequestContext.get().getCurrUserId();
        QFilter qFilter=new QFilter("user", "=", currentUserId);
        qFilter.and("appnum", "=","epdm");
        DynamicObject dy = QueryServiceHelper.queryOne(EPDM_UPGRADE_NOTICEUSER, "id,version", qFilter.toArray());
        // A missing row or any version other than "v1" counts as not yet acknowledged, so the
        // notice keeps appearing until the user ticks the no-more-tips box.
        if (null==dy || !"v1".equals(dy.getString("version"))){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(EPDM_UPGRADE_NOTICE);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //对此应用下所有的升级表更新执行结果
        UpgradeServiceHelper.batchExcuteUpgradeByAppHome(this.getView().getFormShowParameter().getAppId(), getExcuteUpgradeNumbers());
        // The upgrade call finishes before the callback is scheduled; the second argument is the
        // delay handed to the client.
        this.getView().addClientCallBack("upgradeNotice", 100);
    }

    public List<String> getExcuteUpgradeNumbers(){
        return upgradeRecords;
    }

    @Override
    public void renderNavigation(JSONArray menuArray, JSONArray qingArray) {
        // Entries are removed before super.renderNavigation runs, so the parent never renders
        // them.
        this.hideMenu(menuArray);
        super.renderNavigation(menuArray, qingArray);
    }

    protected void hideMenu(JSONArray menuArray) {
        Set<String> hideMenuIdSet = this.getHideMenuIds();
        // Each element is cast to JSONObject and matched on its "id" string; an entry without an
        // id yields null and is kept.
        menuArray.removeIf(js -> hideMenuIdSet.contains(((JSONObject) js).getString("id")));
    }

    protected Set<String> getHideMenuIds() {
        // 需要根据许可、参数等控制是否显示部分功能时，在这里设置。
        Set<String> hideMenuIdSet = new HashSet<>(16);

        boolean hasLicense = hasLicenseByIscb();
        if (!hasLicense){
            // Without the PRO_ISCB license this one menu id is hidden; with it the set stays empty
            // and nothing is removed.
            hideMenuIdSet.add("1937032319822987264");
        }

        return hideMenuIdSet;
    }

    protected boolean hasLicenseByIscb() {
        // 检查许可。
        LicenseCheckResult result;
        // Under license version "7.0" module licensing is checked, otherwise the perform group,
        // both for the same PRO_ISCB code.
        if (LicenceControl.checkLicenseVersion("7.0")) {
            result = LicenseServiceHelper.checkLicenseModules("PRO_ISCB");
        } else {
            result = LicenseServiceHelper.checkPerformGroup("PRO_ISCB");
        }
        // A null result is treated as unlicensed.
        return null != result ? result.getHasLicense() : false;
    }
}
