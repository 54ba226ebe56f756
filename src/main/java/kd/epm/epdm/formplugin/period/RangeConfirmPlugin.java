/*
 * Modal dialog that lets the user pick an operation range and hands it back to the page that
 * opened it. On btn_ok, the radiogroup value is returned as an int. Every click the plugin
 * receives then closes the dialog, so closing without OK returns nothing and the parent receives
 * null.
 */
package kd.epm.epdm.formplugin.period;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * 期间设置操作范围确认插件，将所选范围返回给父页面
 */
public class RangeConfirmPlugin extends AbstractBaseFormPlugin {
    private static final String BTN_OK = "btn_ok";
    private static final String RADIO_GROUP = "radiogroup";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        // -1 is never returned, because data is returned only in the BTN_OK branch.
        int range = -1;
        switch (key){
            case BTN_OK:
                range = this.getModel().getDataEntity().getInt(RADIO_GROUP);
                this.getView().returnDataToParent(range);
                break;
            default:
                break;
        }
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String isOnlyEntity = (String)this.getFormCustomParam("isOnlyEntity");
        // When the opener passes isOnlyEntity as "true", option 2 is preset and the onlyself
        // option is disabled.
        if (StringUtils.isNotEmpty(isOnlyEntity) && "true".equals(isOnlyEntity) ) {
            this.getModel().setValue(RADIO_GROUP, "2");
            this.getView().setEnable(false,"onlyself");
        }
    }
}
