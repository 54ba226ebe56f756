/*
 * A runtime variant of the variable-config form, keyed by the "rowId" parameter instead of
 * "datamodel". It loads that scheme's saved variables without presets and shows the "name"
 * parameter in the "scheme" field. On its own confirm button it stores the edited config, runs the
 * scheme through IntegratedModeHelper.execute and returns true to the parent form.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.integratedmode.EPDM_UNDM_TASK;

public class IntegratedModeVariableConfigRuntimePlugin extends IntegratedModeVariableConfigPlugin {
    private final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeVariableConfigRuntimePlugin.class);

    // 参数和控件
    final static String SCHEME = "scheme";
    final static String BTN_OK = "btnok1";

    @Override
    public void initialize() {
        // Unlike the parent, this does not call super.initialize(), so btnok1 is the only click
        // listener registered here.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.getModel().setValue(SCHEME, this.getView().getFormShowParameter().getCustomParams().get("name"));
    }

    @Override
    protected void ok() {
        // Unlike the parent's ok(), the rows are saved without going through verify.
        List<IMVariableConfig> configs = getConfigs();

        String id = this.getView().getFormShowParameter().getCustomParams().getOrDefault("rowId", "").toString();
        EPDM_UNDM_TASK storageSchemeById = IntegratedModeHelper.getStorageSchemeById(IDUtils.toLong(id));
        // If no scheme exists for the id, the method returns and the form stays open.
        if (storageSchemeById == null) {
            return;
        }

        storageSchemeById.setVarcfg(JSONUtils.toString(configs));
        IntegratedModeHelper.execute(storageSchemeById, IDUtils.toLong(id));

        // Returning true lets the parent form know the run was confirmed.
        this.getView().returnDataToParent(true);// 确认操作通知
        this.getView().close();
    }

    // 初始化变量配置
    @Override
    protected List<IMVariableConfig> initConfig() {
        // The "rowId" parameter is cast to Long, and it defaults to 0L when absent.
        Long rowId = (Long) this.getView().getFormShowParameter().getCustomParams().getOrDefault("rowId", 0L);
        EPDM_UNDM_TASK storageScheme = IntegratedModeHelper.getStorageSchemeById(IDUtils.toLong(rowId));

        List<IMVariableConfig> configs = new ArrayList<>(0);
        // No presets are seeded here. A missing scheme or an empty varcfg yields an empty list,
        // which initializeTable ignores.
        if (storageScheme != null && StringUtils.isNotEmpty(storageScheme.getVarcfg())) {
            configs = JSONUtils.parseArray(storageScheme.getVarcfg(), IMVariableConfig.class);
        }

        return configs;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // A change to the scheme field reloads the grid. initConfig still reads "rowId", not the
        // field's new value.
        if (SCHEME.equals(key)) {
            List<IMVariableConfig> configs = initConfig();
            super.initializeTable(configs);
        } else {
            super.propertyChanged(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        String item = (((Control) evt.getSource()).getKey());
        // Only btnok1 is handled here. Every other key, including the parent's btnok, goes to the
        // parent's click().
        if (item.equals(BTN_OK)) {
            this.ok();
        } else {
            super.click(evt);
        }
    }

}
