/*
 * A member F7 selection list that returns itself as the plugin for IDimMemberF7Handler. After new
 * data is created, it calls initMemberF7AdaptPage with the EMR application number.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.formplugin.quota.IDimMemberF7Handler;

/**
 * 集成模式变量配置维度成员F7选择插件
 **/
public class IntegratedModeVariableConfigDimMemberF7Plugin extends AbstractBaseListPlugin implements
		IDimMemberF7Handler {

	final static String EMR_APP_ID = "emr_memberf7_adapt";

	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initMemberF7AdaptPage(AppTypeEnum.EMR.getAppNum());

	}
}
