/*
 * Drives the upgrade notice dialog. Before binding it fills the description label and points the
 * image control at a language-specific picture. When the user clicks "know" with the "notips" box
 * ticked, it records the acknowledgement as one epdm_upgrade_noticeuser row per user and app
 * number, with version "v1". That is the value the home page checks before it shows the notice
 * again. getAppNum supplies the app number for both the image path and the saved row, so a
 * subclass that overrides it changes both.
 */
package kd.epm.epdm.formplugin;

import java.io.File;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.TXUtils;

public class EpdmUpgradeNoticeFormPlugin extends AbstractFormPlugin {

    private final static String EPDM_UPGRADE_NOTICEUSER = "epdm_upgrade_noticeuser";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("know".equals(itemKey)){
            // If the box is unticked nothing is saved, and the notice shows again on the next
            // visit.
            Boolean noNotice = (Boolean) this.getModel().getValue("notips");
            if (Boolean.TRUE.equals(noNotice)){
                saveRecord(getAppNum());
            }
        }
    }

    protected String getAppNum() {
        return "epdm";
    }

    @Override
    public void beforeBindData(EventObject e) {
        Label label = (Label) this.getControl("labelap");
        label.setText(ResManager.loadKDString("为满足企业一本账、财报/管报数据同源等诉求，产品在7.0版本提供了凭证池、余额表等功能，支持用户一键采集异构系统的凭证、余额数据到EPM数据管理平台中来；平台还提供了数据建模、连接、采集、清洗加工等数据集成服务能力，可以实现异构/同构系统的数据端到端的集成、加工到各主题的目标表中。",
                "EpdmUpgradeNoticeFormPlugin_1", "epm-epml-formplugin", new Object[0]));
        //设置图片
        Lang lang = Lang.get();
        // The trailing empty element makes the joined path end with a separator, so the file name
        // can be appended directly.
        String path = Arrays.asList("kingdee", this.getAppNum(), "images", "upgrade", "").stream().collect(Collectors.joining(File.separator));
        // Any language other than simplified or traditional Chinese falls back to the English
        // image, so only three image files are needed.
        if(lang != Lang.zh_CN && lang != Lang.zh_TW) {
            lang = Lang.en_US;
        }
        HashMap<String, Object> imageMap = new HashMap<String, Object>(1);
        // The file name is "upgrade_instruction_" plus the language tag plus ".png".
        imageMap.put("imageKey", path + "upgrade_instruction_" + lang.getLangTag() + ".png");
        this.getView().updateControlMetadata("imageap", imageMap);
    }

    private void saveRecord(String appNum){
        long currentUserId = RequestContext.get().getCurrUserId();
        // The lookup and the save run in one TXUtils.required block; an existing row is reused, so
        // repeated acknowledgements update it rather than adding rows.
        TXUtils.required(tx->{
            QFilter qFilter=new QFilter("user", "=", currentUserId);
            qFilter.and("appnum", "=",appNum);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(EPDM_UPGRADE_NOTICEUSER, "id,user,appnum,version", qFilter.toArray());
            if (null==dy){
                dy = BusinessDataServiceHelper.newDynamicObject(EPDM_UPGRADE_NOTICEUSER);
            }
            dy.set("user",currentUserId);
            dy.set("appnum",appNum);
            dy.set("version","v1");

            SaveServiceHelper.save(new DynamicObject[]{dy});
        });
    }
}
